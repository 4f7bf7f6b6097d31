/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private VertexArray positions;
	private VertexArray texCoords;
	private int defaultColor;

	/**
	 * Scale and bias are dropped; M3G applies them to positions.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords = texCoords;
	}

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}
}
