package co.melnoria.e57.structs;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;

/**
 * The full rigid body transform is a translation then rotation.
 */
public final class RigidBodyTransform extends Structure {
	
	/**
	 * Orientation of the sensor.
	 */
	private Quaternion rotation = new Quaternion();

	/**
	 * Sensor PolygonLocalCartesian translation from the origin of the
	 * coordinate system.
	 */
	private Translation translation = new Translation();

	public RigidBodyTransform() {
        // Both members are embedded inline, rotation first. That puts the Quaternion's 32 bytes at
        // offset 0 and the translation's 24 bytes at offset 32, for 56 bytes in all.
        init(new Parameter[] {
                this.rotation, 
                this.translation 
        }, (short) 8);
	}

	/**
	 * @return the rotation
	 */
	public final Quaternion getRotation() {
		// This returns the member object itself, not a copy, so reads through it reflect whatever
		// native code last wrote into this transform.
		return this.rotation;
	}

	/**
	 * @return the translation
	 */
	public final Translation getTranslation() {
		return this.translation;
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
    	StringBuilder builder = new StringBuilder();
        builder.append("RigidBodyTransform [");
        builder.append((this.rotation != null) ? "rotation=" + this.rotation
        		+ ", " : "");
        builder.append((this.translation != null) ? "translation="
        		+ this.translation : "");
        builder.append("]");
        return builder.toString();
    }
}
