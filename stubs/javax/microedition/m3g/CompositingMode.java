/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int REPLACE = 68;
	private int blending = REPLACE;

	/**
	 * Keeps any mode; M3G rejects invalid.
	 */
	public void setBlending(int mode) {
		blending = mode;
	}
}
