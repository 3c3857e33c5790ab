/*
 * Mirrors one native point record as a JNIWrapper structure, so native code can fill it or read it
 * in place. Each field wraps one native value. The constructor registers these wrappers in a fixed
 * order, and that order becomes the record layout. The getters and setters then read and write the
 * wrappers directly. getArgb packs the three colour channels into one opaque integer, and toString
 * lists most of the wrappers for logging.
 */
package co.melnoria.e57.structs;

import com.jniwrapper.Bool;
import com.jniwrapper.Int16;
import com.jniwrapper.Int32;
import com.jniwrapper.Int8;
import com.jniwrapper.Parameter;
import com.jniwrapper.SingleFloat;
import com.jniwrapper.Structure;

/**
 * The Point struct contains all of the possible values for
 * all of the fields for any of the points in the point cloud.
 */
public final class Point extends Structure {

	/**
	 * Declared before rowIndex, but the native layout follows the order passed to init, where
	 * rowIndex comes first.
	 */
	private Int32 columnIndex = new Int32();

	private Int32 rowIndex = new Int32();

	private SingleFloat cartesianX = new SingleFloat();

	private SingleFloat cartesianY = new SingleFloat();

	private SingleFloat cartesianZ = new SingleFloat();

	/**
	 * Holds one signed byte, which getCartesianInvalidState reads back as an int.
	 */
	private Int8 cartesianInvalidState = new Int8();

	private SingleFloat sphericalRange = new SingleFloat();

	private SingleFloat sphericalAzimuth = new SingleFloat();

	private SingleFloat sphericalElevation = new SingleFloat();

	private Int8 sphericalInvalidState = new Int8();

	/**
	 * Each colour channel is 16 bits wide here, but getArgb keeps only the low 8 bits of each one.
	 */
	private Int16 colorRed = new Int16();

	private Int16 colorGreen = new Int16();

	private Int16 colorBlue = new Int16();

	private Bool overlap = new Bool();

	public Point() {
		// The array order sets each field's offset in native memory, so reordering the array or
		// changing its members breaks agreement with the native record; 8 is the alignment given
		// to the structure.
		init(new Parameter[]{this.rowIndex, this.columnIndex, this.cartesianX,
				this.cartesianY, this.cartesianZ, this.cartesianInvalidState,
				this.sphericalRange, this.sphericalAzimuth,
				this.sphericalElevation, this.sphericalInvalidState,
				this.colorRed, this.colorGreen, this.colorBlue, this.overlap},
				(short) 8);
	}

	/**
	 * @return the rowIndex
	 */
	public final int getRowIndex() {
		// Narrows the wrapper's value to int; it holds whatever was last set here or written into
		// this structure by native code.
		return (int) this.rowIndex.getValue();
	}

	/**
	 * @param rowIndex
	 *            the rowIndex to set
	 */
	public final void setRowIndex(int rowIndex) {
		this.rowIndex.setValue(rowIndex);
	}

	/**
	 * @return the columnIndex
	 */
	public final int getColumnIndex() {
		return (int) this.columnIndex.getValue();
	}

	/**
	 * @param columnIndex
	 *            the columnIndex to set
	 */
	public final void setColumnIndex(int columnIndex) {
		this.columnIndex.setValue(columnIndex);
	}

	/**
	 * @return the cartesianX
	 */
	public final float getCartesianX() {
		return (float) this.cartesianX.getValue();
	}

	/**
	 * @return the cartesianY
	 */
	public final float getCartesianY() {
		return (float) this.cartesianY.getValue();
	}

	/**
	 * @return the cartesianZ
	 */
	public final float getCartesianZ() {
		return (float) this.cartesianZ.getValue();
	}

	/**
	 * @return the cartesianInvalidState
	 */
	public final int getCartesianInvalidState() {
		return (int) this.cartesianInvalidState.getValue();
	}

	/**
	 * @return the sphericalRange
	 */
	public final float getSphericalRange() {
		return (float) this.sphericalRange.getValue();
	}

	/**
	 * @return the colorRed
	 */
	public final int getColorRed() {
		return (int) this.colorRed.getValue();
	}

	/**
	 * @return the colorGreen
	 */
	public final int getColorGreen() {
		return (int) this.colorGreen.getValue();
	}

	/**
	 * @return the colorBlue
	 */
	public final int getColorBlue() {
		return (int) this.colorBlue.getValue();
	}

	/**
	 * Get color as integer argb value.
	 * 
	 * @return the opaque color as an ARGB value
	 */
	public final int getArgb() {
		// Masking keeps only the low byte, so a channel value of 300 becomes 44 and a negative
		// value wraps into the range 0 to 255.
		int red = this.getColorRed() & 0xff;
		int green = this.getColorGreen() & 0xff;
		int blue = this.getColorBlue() & 0xff;
		// Alpha is fixed at 0xff, and the masked channels fill only the low 24 bits, so adding
		// works the same as OR-ing; for example, red 255, green 128 and blue 0 give 0xffff8000.
		return 0xff000000 + ((red << 16) | (green << 8) | blue);
	}

	/**
	 * @param overlap
	 *            the overlap to set
	 */
	public final void setOverlap(boolean overlap) {
		// Writes into the wrapper that init registered, so the value becomes part of this
		// structure's native record.
		this.overlap.setValue(overlap);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// The output lists twelve of the fourteen fields and leaves out both invalid-state bytes;
		// only overlap, appended last, has no trailing separator.
		StringBuilder builder = new StringBuilder();
		builder.append("Point [");
		builder.append((this.columnIndex != null) ? "columnIndex="
				+ this.columnIndex + ", " : "");
		builder.append((this.rowIndex != null) ? "rowIndex=" + this.rowIndex
				+ ", " : "");
		builder.append((this.cartesianX != null) ? "cartesianX="
				+ this.cartesianX + ", " : "");
		builder.append((this.cartesianY != null) ? "cartesianY="
				+ this.cartesianY + ", " : "");
		builder.append((this.cartesianZ != null) ? "cartesianZ="
				+ this.cartesianZ + ", " : "");
		builder.append((this.sphericalRange != null) ? "sphericalRange="
				+ this.sphericalRange + ", " : "");
		builder.append((this.sphericalAzimuth != null) ? "sphericalAzimuth="
				+ this.sphericalAzimuth + ", " : "");
		builder.append((this.sphericalElevation != null) ? "sphericalElevation="
				+ this.sphericalElevation + ", " : "");
		builder.append((this.colorRed != null) ? "colorRed=" + this.colorRed
				+ ", " : "");
		builder.append((this.colorGreen != null) ? "colorGreen="
				+ this.colorGreen + ", " : "");
		builder.append((this.colorBlue != null) ? "colorBlue=" + this.colorBlue
				+ ", " : "");
		builder.append((this.overlap != null) ? "overlap=" + this.overlap : "");
		builder.append("]");
		return builder.toString();
	}
}
