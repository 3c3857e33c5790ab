package co.melnoria.e57.structs;

import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;

/**
 * Quaternions controlling rotations are constrained to be unit quaternions:
 * w^2+x^2+y^2+z^2=1.
 */
public final class Quaternion extends Structure {

	/**
	 * The scalar part of the quaternion.
	 */
	private DoubleFloat w = new DoubleFloat();

	/**
	 * The first vector part of the quaternion.
	 */
	private DoubleFloat x = new DoubleFloat();

	/**
	 * The second vector part of the quaternion.
	 */
	private DoubleFloat y = new DoubleFloat();

	/**
	 * The third vector part of the quaternion.
	 */
	private DoubleFloat z = new DoubleFloat();

	/**
	 * The scalar part comes first in memory, then x, y and z. This is four doubles, 32 bytes with
	 * no padding.
	 */
	public Quaternion() {
		init(new Parameter[]{this.w, this.x, this.y, this.z}, (short) 8);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param quaternion
	 *            the quaternion to copy from
	 */
	private Quaternion(Quaternion quaternion) {
		// this() must run first so the four members are registered before initFrom fills them.
		// Without it the copy would have no layout to receive the values.
		this();
		this.initFrom(quaternion);
	}

	/**
	 * @return the w
	 */
	public final double getW() {
		// Components come back exactly as stored. Nothing here checks or restores the unit-length
		// constraint.
		return this.w.getValue();
	}

	/**
	 * @return the x
	 */
	public final double getX() {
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jniwrapper.Structure#clone()
	 */
	@Override
	public final Object clone() {
		// This builds a new Quaternion through the private copy constructor, so the result has
		// this class's layout and is a separate instance.
		return new Quaternion(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Quaternion [");
		builder.append((this.w != null) ? "w=" + this.w + ", " : "");
		builder.append((this.x != null) ? "x=" + this.x + ", " : "");
		builder.append((this.y != null) ? "y=" + this.y + ", " : "");
		builder.append((this.z != null) ? "z=" + this.z : "");
		builder.append("]");
		return builder.toString();
	}
}
