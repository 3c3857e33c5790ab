package co.melnoria.e57.structs;

import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;

/**
 * SphericalBounds contains ranges for each of the three spherical
 * coordinate values.
 *
 * All units are the base SI unit (e.g., meters) or radians, except
 * for doubles (e.g., rangeMinimum) which are in the optional data modifier
 * units as specified in the Data3D rangeScale field.
 */
public final class SphericalBounds extends Structure {
	
	/**
	 * The closest point measured from the sensor origin.
	 */
	private DoubleFloat rangeMinimum = new DoubleFloat();
	
	/**
	 * The farthest point measured from the sensor origin.
	 */
	private DoubleFloat rangeMaximum = new DoubleFloat();
	
	/**
	 * The smallest angle measured upward from the horizontal 
	 * sensor elevation plane.
	 */
	private DoubleFloat elevationMinimum = new DoubleFloat();
	
	/**
	 * The largest angle measured upward from the horizontal
	 * sensor elevation plane.
	 */
	private DoubleFloat elevationMaximum = new DoubleFloat();
	
	/**
	 * The first angle value measured horizontally from the 
	 * sensor azimuthStart plane.
	 */
	private DoubleFloat azimuthStart = new DoubleFloat();
	
	/**
	 * The last angle value measured horizontally from the sensor
	 * azimuthStart plane.
	 */
	private DoubleFloat azimuthEnd = new DoubleFloat();

	/**
	 * These are six 8-byte doubles with no padding: 6 × 8 = 48 bytes. Range, elevation and azimuth
	 * come as minimum/maximum (start/end) pairs in that order. Reordering them would swap which
	 * bound native code fills.
	 */
	public SphericalBounds() {
		init(new Parameter[] { 
				this.rangeMinimum, 
				this.rangeMaximum,
				this.elevationMinimum, 
				this.elevationMaximum, 
				this.azimuthStart,
				this.azimuthEnd 
		}, (short) 8);
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
    	// There are no getters, so this text is the only view of the bounds from Java. Each value
    	// appears in layout order.
    	StringBuilder builder = new StringBuilder();
        builder.append("SphericalBounds [");
        builder.append((this.rangeMinimum != null) ? "rangeMinimum="
        		+ this.rangeMinimum + ", " : "");
        builder.append((this.rangeMaximum != null) ? "rangeMaximum="
        		+ this.rangeMaximum + ", " : "");
        builder.append((this.elevationMinimum != null) ? "elevationMinimum="
        		+ this.elevationMinimum + ", " : "");
        builder.append((this.elevationMaximum != null) ? "elevationMaximum="
        		+ this.elevationMaximum + ", " : "");
        builder.append((this.azimuthStart != null) ? "azimuthStart="
        		+ this.azimuthStart + ", " : "");
        builder.append((this.azimuthEnd != null) ? "azimuthEnd="
        		+ this.azimuthEnd : "");
        builder.append("]");
        return builder.toString();
    }
}
