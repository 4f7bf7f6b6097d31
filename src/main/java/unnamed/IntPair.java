/*
 * Holds a fixed-point 2D vector and derives lengths with FixedPoint.sqrt and headings with an
 * arctangent approximation.
 */
package unnamed;

/**
 * A fixed-point 2D vector (see FixedPoint).
 */
public final class IntPair {
	public int x;
	public int y;

	public IntPair() {
	}

	public IntPair(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void set(IntPair other) {
		x = other.x;
		y = other.y;
	}

	/** Fixed-point length. */
	public final int length() {
		// Squares are taken in long so that large coordinates do not overflow int.
		return FixedPoint.sqrt((long) x * x + (long) y * y);
	}

	/** Fixed-point distance between two points. */
	public static int distance(IntPair a, IntPair b) {
		long dx = a.x - b.x;
		long dy = a.y - b.y;
		return FixedPoint.sqrt(dx * dx + dy * dy);
	}

	/** Heading to the other point in fixed-point degrees, 0 towards +x, 90 up the screen. */
	public final int angleTo(IntPair other) {
		double dx = other.x - x;
		double dy = y - other.y;
		double ax = Math.abs(dx);
		double ay = Math.abs(dy);
		if (ax == 0 && ay == 0) {
			return 0;
		}
		// atan on [0, 1], then folded into the octant of (dx, dy).
		double z = ax > ay ? ay / ax : ax / ay;
		// Example: dx 10 and dy 10 give z 1 and 45 degrees, returned as 45 * 4096 = 184320; dx -10
		// with dy 0 gives 0, folded to 180.
		double degrees = Math.toDegrees(z * (Math.PI / 4 + 0.273 * (1 - z)));
		if (ay > ax) {
			degrees = 90 - degrees;
		}
		if (dx < 0) {
			degrees = 180 - degrees;
		}
		if (dy < 0) {
			degrees = 360 - degrees;
		}
		return (int) (degrees * 4096.0);
	}
}
