/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	private final Image2D image;

	/**
	 * M3G validates image; not here.
	 */
	public Texture2D(Image2D image) {
		this.image = image;
	}
}
