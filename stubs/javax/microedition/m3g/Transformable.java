/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	protected float[] translation = new float[3];
	protected float[] scale = { 1.0F, 1.0F, 1.0F };
	protected float[] orientation = new float[4];

	public void setTranslation(float x, float y, float z) {
		translation[0] = x;
		translation[1] = y;
		translation[2] = z;
	}

	public void scale(float x, float y, float z) {
		scale[0] *= x;
		scale[1] *= y;
		scale[2] *= z;
	}

	/**
	 * Unlike M3G, angles add and the axis is overwritten, not composed.
	 */
	public void postRotate(float angle, float ax, float ay, float az) {
		orientation[0] += angle;
		orientation[1] = ax;
		orientation[2] = ay;
		orientation[3] = az;
	}
}
