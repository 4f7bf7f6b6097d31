/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	private final int[] indices;
	private final int[] stripLengths;

	/**
	 * Strips under three pass; M3G rejects them.
	 */
	public TriangleStripArray(int[] indices, int[] stripLengths) {
		this.indices = indices;
		this.stripLengths = stripLengths;
	}
}
