/*
 * Static helpers for 20.12 fixed point, where the low 12 bits hold the fraction. mul and div widen
 * to long so the product or shifted dividend has room, and sin, cos and sqrt go through double.
 */
package unnamed;

/**
 * 20.12 fixed-point arithmetic: 4096 stands for 1.0.
 */
public final class FixedPoint {
	/** Pi in fixed point. */
	public static final int PI = 12868;

	public static int fromInt(int value) {
		return value << 12;
	}

	public static int toInt(int value) {
		return value >> 12;
	}

	public static int mul(int a, int b) {
		// Example: mul(6144, 8192), which is 1.5 × 2.0, gives 12288 (3.0).
		return (int) (((long) a * (long) b) >> 12);
	}

	/** a / b; a zero divisor gives the largest value of a's sign. */
	public static int div(int a, int b) {
		if (b == 0) {
			return a < 0 ? -Integer.MAX_VALUE : Integer.MAX_VALUE;
		}
		// Example: div(4096, 8192) gives 2048 (0.5).
		return (int) (((long) a << 12) / b);
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	/** The difference a - b, which the homing pull scales by four. */
	public static int difference(int a, int b) {
		return a - b;
	}

	/** Reads a decimal such as "0.09". */
	public static int parse(String text) {
		// Example: "0.09" has whole part 0, fraction "09" and scale 100, so (9 << 12) / 100 = 368.
		// "-1.5" gives -6144.
		text = text.trim();
		boolean negative = text.startsWith("-");
		if (negative) {
			text = text.substring(1);
		}
		int dot = text.indexOf('.');
		String whole = dot < 0 ? text : text.substring(0, dot);
		int value = whole.length() == 0 ? 0 : Integer.parseInt(whole) << 12;
		if (dot >= 0) {
			String fraction = text.substring(dot + 1);
			long scale = 1;
			for (int i = 0; i < fraction.length(); i++) {
				scale *= 10;
			}
			if (fraction.length() > 0) {
				value += (int) ((Long.parseLong(fraction) << 12) / scale);
			}
		}
		return negative ? -value : value;
	}

	/** Sine of an angle in fixed-point radians. */
	public static int sin(int radians) {
		// Example: 6434 (about π/2) gives 4095, since the cast rounds towards zero.
		return (int) (Math.sin(radians / 4096.0) * 4096.0);
	}

	/** Cosine of an angle in fixed-point radians. */
	public static int cos(int radians) {
		return (int) (Math.cos(radians / 4096.0) * 4096.0);
	}

	/** Square root of a fixed-point value. */
	public static int sqrt(long squared) {
		return (int) Math.sqrt((double) squared);
	}
}
