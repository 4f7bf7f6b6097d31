/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	/**
	 * In M3G the number of texture units comes from the device's numTextureUnits property; this
	 * stub fixes it at 2, and an index out of range throws ArrayIndexOutOfBoundsException.
	 */
	private final Texture2D[] textures = new Texture2D[2];

	public void setPolygonMode(PolygonMode mode) {
		polygonMode = mode;
	}

	public void setCompositingMode(CompositingMode mode) {
		compositingMode = mode;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
