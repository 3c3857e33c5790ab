package co.melnoria.e57.structs;

import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;

/**
 * The translation components are in meters unless the rigid body
 * transform is part of a (potentially ranged) Data3D element 
 * translation in which case the units are specified in 
 * the rangeScale/units field.
 */
public final class Translation extends Structure {
	
	/**
	 * The first component of the translation vector.
	 */
	private DoubleFloat x = new DoubleFloat();
	
	/**
	 * The second component of the translation vector.
	 */
	private DoubleFloat y = new DoubleFloat();
	
	/**
	 * The third component of the translation vector.
	 */
	private DoubleFloat z = new DoubleFloat();

	/**
	 * These are three 8-byte doubles, 24 bytes in all. Inside a RigidBodyTransform this struct
	 * starts at offset 32, right after the Quaternion, so its member order must match the native
	 * vector order x, y, z.
	 */
	public Translation() {
		init(new Parameter[] { 
				this.x, 
				this.y, 
				this.z 
		}, (short) 8);
	}
	
	/**
	 * @return the x
	 */
	public final double getX() {
		// The value is in meters or in rangeScale units, depending on the enclosing element. No
		// conversion happens here.
		return this.x.getValue();
	}

	/**
	 * @return the y
	 */
	public final double getY() {
		return this.y.getValue();
	}

	/**
	 * @return the z
	 */
	public final double getZ() {
		return this.z.getValue();
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
    	StringBuilder builder = new StringBuilder();
        builder.append("Translation [");
        builder.append((this.x != null) ? "x=" + this.x + ", " : "");
        builder.append((this.y != null) ? "y=" + this.y + ", " : "");
        builder.append((this.z != null) ? "z=" + this.z : "");
        builder.append("]");
        return builder.toString();
    }
}
