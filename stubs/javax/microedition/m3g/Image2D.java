/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
	public static final int RGBA = 100;
	private final int format;
	private final Object image;

	/**
	 * Keeps any image; M3G checks type, null.
	 */
	public Image2D(int format, Object image) {
		this.format = format;
		this.image = image;
	}
}
