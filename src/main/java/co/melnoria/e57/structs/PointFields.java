package co.melnoria.e57.structs;

import com.jniwrapper.Bool;
import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

/**
 * This struct defines which fields are present in the points of
 * this point cloud and what their data limits are.
 */
public final class PointFields extends Structure {

	/**
	 * True if cartesianX value is available for points of this point cloud
	 */
	private Bool cartesianXField = new Bool();

	/**
	 * True if cartesianY value is available for points of this point cloud
	 */
	private Bool cartesianYField = new Bool();

	/**
	 * True if cartesianZ value is available for points of this point cloud
	 */
	private Bool cartesianZField = new Bool();

	/**
	 * True if cartesianInvalidState value is available for points of
	 * this point cloud
	 */
	private Bool cartesianInvalidStateField = new Bool();

	/**
	 * True if sphericalRange value is available for points of this point cloud
	 */
	private Bool sphericalRangeField = new Bool();

	/**
	 * True if sphericalAzimuth value is available for points of this point cloud
	 */
	private Bool sphericalAzimuthField = new Bool();

	/**
	 * True if sphericalElevation value is available for points of this point cloud
	 */
	private Bool sphericalElevationField = new Bool();

	/**
	 * True if sphericalInvalidState value is available for points of
	 * this point cloud
	 */
	private Bool sphericalInvalidStateField = new Bool();

	/**
	 * The minimum range value used in this point cloud
	 */
	private DoubleFloat pointRangeMinimum = new DoubleFloat();

	/**
	 * The maximum range value used in this point cloud
	 */
	private DoubleFloat pointRangeMaximum = new DoubleFloat();

	/**
	 * The range units/scale factor that has been used to encode all
	 * range values of points in this point cloud
	 */
	private DoubleFloat pointRangeScale = new DoubleFloat();

	/**
	 * The minimum angle value used in this point cloud
	 */
	private DoubleFloat angleMinimum = new DoubleFloat();

	/**
	 * The maximum angle value used in this point cloud
	 */
	private DoubleFloat angleMaximum = new DoubleFloat();

	/**
	 * The angle units/scale factor that has been used to encode all
	 * angle values of points in this pointCloud.
	 */
	private DoubleFloat angleScale = new DoubleFloat();

	/**
	 * True if rowIndex value is available for points of this point cloud
	 */
	private Bool rowIndexField = new Bool();

	/**
	 * Row maximum value for points of this point cloud.
	 */
	private UInt32 rowIndexMaximum = new UInt32();

	/**
	 * True if columnIndex value is available for points of this point cloud
	 */
	private Bool columnIndexField = new Bool();

	/**
	 * Column maximum value for points of this point cloud.
	 */
	private UInt32 columnIndexMaximum = new UInt32();

	/**
	 * True if intensity value is available for points of this
	 * point cloud.
	 */
	private Bool intensityField = new Bool();

	/**
	 * True if intensityInvalid value is available for points of
	 * this point cloud
	 */
	private Bool intensityInvalidField = new Bool();

	/**
	 * The intensity units/scale factor that has been used to encode
	 * all intensity values of points in this point cloud
	 */
	private DoubleFloat intensityScale = new DoubleFloat();

	/**
	 * True if colorRed value is available for points of this
	 * point cloud
	 */
	private Bool colorRedField = new Bool();

	/**
	 * True if colorGreen value is available for points of this
	 * point cloud
	 */
	private Bool colorGreenField = new Bool();

	/**
	 * True if colorBlue value is available for points of this
	 * point cloud
	 */
	private Bool colorBlueField = new Bool();

	/**
	 * True if colorInvalid value is available for points of this
	 * point cloud
	 */
	private Bool colorInvalidField = new Bool();

	/**
	 * Every member is registered once, in the exact order of the native struct. The eight Bool
	 * flags come first, then six doubles, then mixed flags, maxima and scales. Inserting or moving
	 * one entry shifts the offset of everything after it. The (short) 8 alignment decides the
	 * padding before each double and UInt32, so it must match the native side.
	 */
	public PointFields() {
		this.init(new Parameter[]{this.cartesianXField, this.cartesianYField,
				this.cartesianZField, this.cartesianInvalidStateField,
				this.sphericalRangeField, this.sphericalAzimuthField,
				this.sphericalElevationField, this.sphericalInvalidStateField,
				this.pointRangeMinimum, this.pointRangeMaximum,
				this.pointRangeScale, this.angleMinimum, this.angleMaximum,
				this.angleScale, this.rowIndexField, this.rowIndexMaximum,
				this.columnIndexField, this.columnIndexMaximum,
				this.intensityField, this.intensityInvalidField,
				this.intensityScale, this.colorRedField, this.colorGreenField,
				this.colorBlueField, this.colorInvalidField}, (short) 8);
	}

	/**
	 * @return the cartesianXField
	 */
	public final boolean getCartesianXField() {
		// Each flag only reports what native code last wrote into this struct. Read the flags
		// after the struct has been filled, not on a fresh instance.
		return this.cartesianXField.getValue();
	}

	/**
	 * @return the cartesianYField
	 */
	public final boolean getCartesianYField() {
		return this.cartesianYField.getValue();
	}

	/**
	 * @return the cartesianZField
	 */
	public final boolean getCartesianZField() {
		return this.cartesianZField.getValue();
	}

	/**
	 * @return the sphericalRangeField
	 */
	public final boolean getSphericalRangeField() {
		return this.sphericalRangeField.getValue();
	}

	/**
	 * @return the sphericalAzimuthField
	 */
	public final boolean getSphericalAzimuthField() {
		return this.sphericalAzimuthField.getValue();
	}

	/**
	 * @return the sphericalElevationField
	 */
	public final boolean getSphericalElevationField() {
		return this.sphericalElevationField.getValue();
	}

	/**
	 * @return the rowIndexField
	 */
	public final boolean getRowIndexField() {
		// Check this flag before relying on the row index in a point. The same goes for the column
		// index below, with columnIndexMaximum giving its upper limit.
		return this.rowIndexField.getValue();
	}

	/**
	 * @return the columnIndexField
	 */
	public final boolean getColumnIndexField() {
		return this.columnIndexField.getValue();
	}

	/**
	 * @return the intensityField
	 */
	public final boolean getIntensityField() {
		// Intensity has a flag and a scale here, but the point struct has no intensity member to
		// read it from.
		return this.intensityField.getValue();
	}

	/**
	 * @return the colorRedField
	 */
	public final boolean getColorRedField() {
		return this.colorRedField.getValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// The text lists all members in init order, so it can be compared with the native layout
		// member by member.
		StringBuilder builder = new StringBuilder();
		builder.append("PointFields [");
		builder.append((this.cartesianXField != null) ? "cartesianXField="
				+ this.cartesianXField + ", " : "");
		builder.append((this.cartesianYField != null) ? "cartesianYField="
				+ this.cartesianYField + ", " : "");
		builder.append((this.cartesianZField != null) ? "cartesianZField="
				+ this.cartesianZField + ", " : "");
		builder.append((this.cartesianInvalidStateField != null) ? "cartesianInvalidStateField="
				+ this.cartesianInvalidStateField + ", " : "");
		builder.append((this.sphericalRangeField != null) ? "sphericalRangeField="
				+ this.sphericalRangeField + ", " : "");
		builder.append((this.sphericalAzimuthField != null) ? "sphericalAzimuthField="
				+ this.sphericalAzimuthField + ", " : "");
		builder.append((this.sphericalElevationField != null) ? "sphericalElevationField="
				+ this.sphericalElevationField + ", " : "");
		builder.append((this.sphericalInvalidStateField != null) ? "sphericalInvalidStateField="
				+ this.sphericalInvalidStateField + ", " : "");
		builder.append((this.pointRangeMinimum != null) ? "pointRangeMinimum="
				+ this.pointRangeMinimum + ", " : "");
		builder.append((this.pointRangeMaximum != null) ? "pointRangeMaximum="
				+ this.pointRangeMaximum + ", " : "");
		builder.append((this.pointRangeScale != null) ? "pointRangeScale="
				+ this.pointRangeScale + ", " : "");
		builder.append((this.angleMinimum != null) ? "angleMinimum="
				+ this.angleMinimum + ", " : "");
		builder.append((this.angleMaximum != null) ? "angleMaximum="
				+ this.angleMaximum + ", " : "");
		builder.append((this.angleScale != null) ? "angleScale="
				+ this.angleScale + ", " : "");
		builder.append((this.rowIndexField != null) ? "rowIndexField="
				+ this.rowIndexField + ", " : "");
		builder.append((this.rowIndexMaximum != null) ? "rowIndexMaximum="
				+ this.rowIndexMaximum + ", " : "");
		builder.append((this.columnIndexField != null) ? "columnIndexField="
				+ this.columnIndexField + ", " : "");
		builder.append((this.columnIndexMaximum != null) ? "columnIndexMaximum="
				+ this.columnIndexMaximum + ", " : "");
		builder.append((this.intensityField != null) ? "intensityField="
				+ this.intensityField + ", " : "");
		builder.append((this.intensityInvalidField != null) ? "intensityInvalidField="
				+ this.intensityInvalidField + ", " : "");
		builder.append((this.intensityScale != null) ? "intensityScale="
				+ this.intensityScale + ", " : "");
		builder.append((this.colorRedField != null) ? "colorRedField="
				+ this.colorRedField + ", " : "");
		builder.append((this.colorGreenField != null) ? "colorGreenField="
				+ this.colorGreenField + ", " : "");
		builder.append((this.colorBlueField != null) ? "colorBlueField="
				+ this.colorBlueField + ", " : "");
		// The last member carries no trailing separator. If a member is appended, this entry needs
		// the ", " that the others have.
		builder.append((this.colorInvalidField != null) ? "colorInvalidField="
				+ this.colorInvalidField : "");
		builder.append("]");
		return builder.toString();
	}
}
