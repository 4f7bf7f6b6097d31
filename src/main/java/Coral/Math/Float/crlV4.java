/*
 * Mutable three-component float vector with in-place setters and static helpers that write into a
 * caller-supplied result, so callers can reuse vectors instead of allocating new ones.
 */
package Coral.Math.Float;

public class crlV4 {
	public float x;
	public float y;
	public float z;
	static {
		new crlV4(0.0F, 1.0F, 0.0F);
		new crlV4(0.0F, 0.0F, 0.0F);
	}
	public crlV4() {
	}

	public crlV4(float newX, float newY, float newZ) {
		this.x = newX;
		this.y = newY;
		this.z = newZ;
	}

	public final void set(float newX, float newY, float newZ) {
		this.x = newX;
		this.y = newY;
		this.z = newZ;
	}

	public static final void subtract(crlV4 result, crlV4 vE, crlV4 vT) {
		result.x = vE.x - vT.x;
		result.y = vE.y - vT.y;
		result.z = vE.z - vT.z;
	}

	/**
	 * result must not be a or b, because later lines read components of a and b that earlier lines
	 * may already have overwritten.
	 */
	public static void cross(crlV4 result, crlV4 a, crlV4 b) {
		result.x = a.y * b.z - a.z * b.y;
		result.y = a.z * b.x - a.x * b.z;
		result.z = a.x * b.y - a.y * b.x;
	}

	public final void normalize() {
		// A zero-length vector gives NaN components, since 1/0 is infinity and 0 times infinity is
		// NaN.
		float length = 1.0F / (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
		this.x *= length;
		this.y *= length;
		this.z *= length;
	}
}
