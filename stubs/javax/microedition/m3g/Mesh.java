/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
	private final VertexBuffer vertices;
	private final IndexBuffer triangles;
	private final Appearance appearance;

	/**
	 * Null vertices or triangles pass here; M3G throws.
	 */
	public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
		this.vertices = vertices;
		this.triangles = triangles;
		this.appearance = appearance;
	}
}
