/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	private final short[] values;
	private final int components;

	/**
	 * componentSize is ignored and no ranges are checked, unlike M3G.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize) {
		values = new short[numVertices * numComponents];
		components = numComponents;
	}

	public void set(int firstVertex, int numVertices, short[] source) {
		System.arraycopy(source, 0, values, firstVertex * components, numVertices * components);
	}
}
