package co.melnoria.components.e57pvz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.melnoria.components.e57pvz.compressor.CompressorResponse;
import co.melnoria.components.e57pvz.io.OptionsHandler;
import co.melnoria.e57.testing.E57TestFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The compress jobs from the command line, behind the licence check, on E57 files written by
 * E57TestFile.
 */
class CompressJobTest {

	@TempDir
	Path in;

	@TempDir
	Path out;

	/** What the run logged. */
	private String log;

	@Test
	void folderGivesPvzAndJpgOfEachValidScanAndReportsTheInvalidOne() throws Exception {
		E57TestFile two = new E57TestFile();
		// 34 directions over 36 columns: columns 34 and 35 repeat the points of 0 and 1 (edge overlap);
		// row 0 holds no valid point; the colour follows the direction and the row.
		E57TestFile.Scan north = two.scan("North", 20, 36).color(0, 255).points(p -> {
			p.range = 2 + (p.row + p.column % 34) % 5;
			p.azimuth = Math.PI - 2 * Math.PI * (p.column + 0.5) / 34;
			p.red = (int) Math.round(127.5 * (1 + Math.cos(p.azimuth)));
			p.blue = (int) Math.round(127.5 * (1 + Math.sin(p.azimuth)));
			p.invalid = p.row == 0;
		});
		// column 11 repeats column 0: a one-column edge overlap
		two.scan("Second", 10, 12).intensity(0, 2047).points(p -> p.azimuth = Math.PI - 2 * Math.PI * (p.column % 11 + 0.5) / 11);
		two.scan("Tiny", 3, 3).color(0, 255);
		two.write(in.resolve("two.e57"));
		E57TestFile flat = new E57TestFile();
		flat.scan("Flat", 6, 6).noIndexes().color(0, 255);
		flat.write(in.resolve("flat.e57"));

		CompressorResponse response = run(false, "-q", "100", "-d", out, in);

		assertEquals(0, response.getCode(), response.getMessage());
		assertTrue(log.contains("flat.e57: invalid scans: 1"), log);
		assertTrue(log.contains("scan 0 (data 3D 0): no row and column indices"), log);
		Pvz second = Pvz.read(out.resolve("Second.pvz"));
		assertEquals(List.of(11, 10), List.of(second.width, second.height));
		assertTrue(Files.exists(out.resolve("Second.jpg")));
		// nine points, fewer than the ten progress steps
		assertEquals(3, Pvz.read(out.resolve("Tiny.pvz")).height);
		// Row 0 and the overlap columns are dropped; north (column 8, on the +y axis) turns to column 17.
		Pvz pvz = Pvz.read(out.resolve("North.pvz"));
		BufferedImage jpg = ImageIO.read(out.resolve("North.jpg").toFile());
		assertEquals(List.of(0, 34, 19, 100, 2), List.of((int) pvz.type, pvz.width, pvz.height, (int) pvz.scale, (int) pvz.precision));
		assertEquals(List.of(34, 19), List.of(jpg.getWidth(), jpg.getHeight()));
		for (int row = 1; row < 20; row++) {
			for (int column = 0; column < 34; column++) {
				E57TestFile.Point p = north.point(row, column);
				int x = (column + 9) % 34, y = row - 1;
				assertRecord(pvz, x, y, p);
				assertColour(jpg.getRGB(x, y), p.red, p.green, p.blue, 16);
			}
		}
	}

	@ParameterizedTest
	@CsvSource({"-s, 1, 100, 2", "-m -f, 0, 1000, 4"})
	void indexWritesThatScanOnlyWithTheChosenValues(String options, short type, short scale, short precision) throws Exception {
		E57TestFile file = new E57TestFile();
		file.scan("A", 6, 8).color(0, 255);
		E57TestFile.Scan b = file.scan("B", 20, 36).intensity(0, 2047);
		file.write(in.resolve("ab.e57"));

		String args = "-i 1 --noapplynorth " + options + " -d " + out + " " + in.resolve("ab.e57");
		assertEquals(0, run(true, (Object[]) args.split(" ")).getCode());

		assertFalse(Files.exists(out.resolve("A.pvz")));
		assertTrue(Files.exists(out.resolve("B.jpg")));
		Pvz pvz = Pvz.read(out.resolve("B.pvz"));
		assertEquals(List.of(type, scale, precision), List.of(pvz.type, pvz.scale, pvz.precision));
		for (int row = 0; row < 20; row++) {
			for (int column = 0; column < 36; column++) {
				assertRecord(pvz, column, row, b.point(row, column));
			}
		}
	}

	@Test
	void blackAndWhitePriorityMakesTheImageFromIntensity() throws Exception {
		E57TestFile file = new E57TestFile();
		file.scan("Both", 10, 12).intensity(0, 2047).color(0, 255);
		file.write(in.resolve("both.e57"));

		assertEquals(0, run(false, "-b", "-o", "-q", "100", "-d", out, in).getCode());

		BufferedImage jpg = ImageIO.read(out.resolve("Both.jpg").toFile());
		for (int row = 0; row < 10; row++) {
			for (int column = 0; column < 12; column++) {
				// intensity scaled to 0..255, then gamma 2.2
				int grey = (int) (255 * Math.pow(Math.round(255 * ((row + column) % 5) / 4.0) / 255.0, 1 / 2.2));
				assertColour(jpg.getRGB(column, row), grey, grey, grey, 2);
			}
		}
	}

	@Test
	void fileThatIsNotE57IsReportedAsRootError() throws Exception {
		Files.writeString(in.resolve("text.e57"), "not an E57 file");

		CompressorResponse response = run(false, "-d", out, in);

		assertTrue(log.contains("text.e57: not readable as E57: "), log);
		assertEquals(12, response.getCode());
		assertEquals("No valid scan found.", response.getMessage());
	}

	@Test
	void scanIndexOutOfRangeEndsInTheFileErrorLine() throws Exception {
		E57TestFile file = new E57TestFile();
		file.scan("Only", 6, 8).color(0, 255);
		file.write(in.resolve("one.e57"));

		CompressorResponse response = run(true, "-i", "3", "-d", out, in.resolve("one.e57"));

		assertEquals(12, response.getCode());
		assertEquals("Scans failed: 1", response.getMessage());
		assertTrue(response.getError().startsWith("one.e57, scan 3: E57Exception: Scan index 3 out of range"),
				response.getError());
	}

	/** Runs the command line, as typed, in the given mode and keeps what it logged. */
	private CompressorResponse run(boolean advanced, Object... args) throws Exception {
		boolean saved = OptionsHandler.ADVANCED;
		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		OptionsHandler.ADVANCED = advanced;
		System.setErr(new PrintStream(logged, true));
		try {
			return BehindLicence.compress(Stream.of(args).map(String::valueOf).toArray(String[]::new));
		} finally {
			System.setErr(err);
			OptionsHandler.ADVANCED = saved;
			log = logged.toString();
			err.print(log);
		}
	}

	/** The record of a point: its range, or x, y and z, in the header's unit and precision. */
	private static void assertRecord(Pvz pvz, int x, int y, E57TestFile.Point p) {
		double[] values = pvz.type == 1 ? new double[] {p.range} : new double[] {p.x(), p.y(), p.z()};
		ByteBuffer row = pvz.rows.get(y);
		for (int i = 0; i < values.length; i++) {
			int at = (x * values.length + i) * pvz.precision;
			float value = pvz.precision == 2 ? half(row.getShort(at)) : row.getFloat(at);
			double expected = values[i] * pvz.scale;
			assertEquals(expected, value, Math.abs(expected) / 1000 + 0.1, "point " + p.row + "," + p.column);
		}
	}

	private static void assertColour(int rgb, int red, int green, int blue, int tolerance) {
		int[] expected = {red, green, blue}, actual = {rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255};
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i], actual[i], tolerance, "rgb " + List.of(actual[0], actual[1], actual[2]));
		}
	}

	private static float half(short bits) {
		int exponent = bits >> 10 & 31, mantissa = bits & 1023;
		float value = exponent == 0 ? mantissa * 0x1p-24f : (1024 + mantissa) * (float) Math.pow(2, exponent - 25);
		return bits < 0 ? -value : value;
	}

	/** A .pvz file as ScanWriterTest reads it: the header fields, then each row block inflated. */
	private static final class Pvz {
		short type, scale, precision;
		int width, height;
		final List<ByteBuffer> rows = new ArrayList<>();

		static Pvz read(Path file) throws Exception {
			byte[] bytes = Files.readAllBytes(file);
			ByteBuffer in = ByteBuffer.wrap(bytes);
			Pvz pvz = new Pvz();
			pvz.type = in.getShort();
			pvz.width = in.getInt();
			pvz.height = in.getInt();
			in.position(in.position() + 9 * 4 + 8);
			pvz.scale = in.getShort();
			pvz.precision = in.getShort();
			in.getInt();
			int record = (pvz.type == 1 ? 1 : 3) * pvz.precision;
			for (short row = 0; row < pvz.height; row++) {
				assertEquals(row, in.getShort());
				int offset = in.getInt(), length = in.getInt();
				try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes, offset, length))) {
					pvz.rows.add(ByteBuffer.wrap(gz.readAllBytes()));
				}
				assertEquals(pvz.width * record, pvz.rows.get(row).capacity());
			}
			return pvz;
		}
	}
}
