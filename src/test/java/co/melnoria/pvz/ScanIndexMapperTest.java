/*
 * Tests how ScanIndexMapper.remapIndex and its width and height change point indices on a scan
 * with 20 columns and 10 rows. Each test fills AnalyzeResult with overlap stripes, a north
 * position or elevation edges, then picks the behaviour through IndexFlags built by FlagsBuilder.
 * The mapper reads the scan bounds and the result only through its constructor arguments. The
 * tests set members that have no public setter by reflection.
 */
package co.melnoria.pvz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import co.melnoria.e57.structs.AnalyzeResult;
import co.melnoria.e57.structs.Data3D;
import co.melnoria.e57.structs.Overlap;
import co.melnoria.e57.structs.Point;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScanIndexMapperTest {

	/**
	 * JUnit 5 makes a new test instance for each test method by default, so every test starts from
	 * a fresh scan and result.
	 */
	private final Data3D scan = new Data3D();
	private final AnalyzeResult result = new AnalyzeResult();

	/**
	 * Maximum indices are inclusive, so 19 and 9 give columns 0..19 and rows 0..9.
	 */
	@BeforeEach
	void twentyColumnsTenRows() throws Exception {
		set(scan.getIndexBounds(), "columnMaximum", 19);
		set(scan.getIndexBounds(), "rowMaximum", 9);
	}

	@Test
	void edgeOverlapFoldsOntoItsPrimaryColumns() {
		// The secondary stripe 17..19 repeats the primary stripe 0..2. With wrap on, column 18
		// folds to primary column 1 (18 - 17 + 0). Column 12 lies outside both stripes and keeps
		// its index. The width drops from 20 to 17 because the three secondary columns are taken
		// out.
		stripes(result.getEdgeOverlap(), 0, 2, 17, 19);
		IndexFlags wrap = new FlagsBuilder().withWrap(true).getFlags();
		assertEquals(1, remap(wrap, 18, 4).getColumnIndex());
		assertEquals(12, remap(wrap, 12, 4).getColumnIndex());
		assertEquals(17, new ScanIndexMapper(scan, result, wrap).getWidth());
	}

	@Test
	void middleOverlapFoldsAndShiftsTheColumnsAfterIt() {
		stripes(result.getMiddleOverlap(), 6, 8, 9, 11);
		IndexFlags wrap = new FlagsBuilder().withWrap(true).getFlags();
		assertEquals(4, remap(wrap, 4, 0).getColumnIndex());
		// between the front start (9) and the half width (10) the index is kept
		assertEquals(9, remap(wrap, 9, 0).getColumnIndex());
		// Column 11 is the end of the secondary stripe 9..11, so it folds onto the primary end 8.
		assertEquals(8, remap(wrap, 11, 0).getColumnIndex());
		// the primary stripe's width (3 columns) is taken out
		assertEquals(12, remap(wrap, 15, 0).getColumnIndex());
		assertEquals(17, new ScanIndexMapper(scan, result, wrap).getWidth());
	}

	@Test
	void northShiftWrapsAroundTheWidth() throws Exception {
		set(result.getNorth(), "rowIndex", 3);
		set(result.getNorth(), "columnIndex", 15);
		IndexFlags north = new FlagsBuilder().withNorth(true).getFlags();
		// north moves to the front start (10): shift -5
		assertEquals(12, remap(north, 17, 0).getColumnIndex());
		// Column 2 shifted by -5 gives -3, which wraps by the width 20 to 17.
		assertEquals(17, remap(north, 2, 0).getColumnIndex());
		set(result.getNorth(), "columnIndex", 4);
		// shift +6
		assertEquals(2, remap(north, 16, 0).getColumnIndex());
		// With no flags set, the north position is ignored and the index passes through unchanged.
		assertEquals(16, remap(new FlagsBuilder().getFlags(), 16, 0).getColumnIndex());
	}

	@Test
	void reverseAndRowsOutsideTheElevationEdges() throws Exception {
		result.setReverseX(true);
		result.setReverseY(true);
		set(result.getElevationRange(), "topEdge", 2);
		set(result.getElevationRange(), "bottomEdge", 7);
		// The elevation edges 2..7 keep six rows. Rows 1 and 8 lie outside them and are marked
		// with -99999. With reverseX, column 3 maps to 19 - 3 = 16. The height is 7 - 2 + 1 = 6.
		IndexFlags flags = new FlagsBuilder().withReverse(true).withStartOffset(true).getFlags();
		assertEquals(-99999, remap(flags, 3, 1).getRowIndex());
		assertEquals(-99999, remap(flags, 3, 8).getRowIndex());
		Point pt = remap(flags, 3, 3);
		assertEquals(16, pt.getColumnIndex());
		// rebased to 1, reversed within the 6 kept rows
		assertEquals(4, pt.getRowIndex());
		assertEquals(6, new ScanIndexMapper(scan, result, flags).getHeight());
		result.setReverseX(false);
		// Clearing reverseX alone brings the column back to 3, so reverseX governs only the column
		// reversal.
		assertEquals(3, remap(flags, 3, 3).getColumnIndex());
	}

	/**
	 * Builds a new mapper for each call, so every remap sees the current state of result, such as
	 * the north column changed in the middle of a test.
	 */
	private Point remap(IndexFlags flags, int column, int row) {
		Point pt = new Point();
		pt.setColumnIndex(column);
		pt.setRowIndex(row);
		return new ScanIndexMapper(scan, result, flags).remapIndex(pt);
	}

	private static void stripes(Overlap overlap, int primaryBegin, int primaryEnd, int secondaryBegin, int secondaryEnd) {
		overlap.getPrimary().setBegin(primaryBegin);
		overlap.getPrimary().setEnd(primaryEnd);
		overlap.getSecondary().setBegin(secondaryBegin);
		overlap.getSecondary().setEnd(secondaryEnd);
	}

	/** Sets a structure member that only the native reader writes. */
	private static void set(Object struct, String member, long value) throws ReflectiveOperationException {
		// getDeclaredField searches only the runtime class itself, so the member must be declared
		// there and not in a superclass.
		Field field = struct.getClass().getDeclaredField(member);
		field.setAccessible(true);
		Object parameter = field.get(struct);
		// The field holds a parameter object, and its value is set through its own setValue(long)
		// method, looked up by reflection.
		parameter.getClass().getMethod("setValue", long.class).invoke(parameter, value);
	}
}
