/*
 * Builds a 4x4 camera matrix in a flat float array from an eye point, a target and an up hint,
 * using crlV4 subtraction, cross products and normalization. Three static scratch vectors carry
 * the axes between steps, so every call shares them and two calls must not overlap.
 */
package Coral.Math.Float;

import javax.microedition.m3g.Transform;

public class crlM44 {
	private static crlV4 forwardAxis;
	private static crlV4 sideAxis;
	private static crlV4 upAxis;
	static {
		new crlM44();
		forwardAxis = new crlV4();
		sideAxis = new crlV4();
		upAxis = new crlV4();
	}
	public crlM44() {
		new Transform();
	}
	/**
	 * Writes indices 0, 4, 8 with the side axis, 1, 5, 9 with up, 2, 6, 10 with forward and 3, 7,
	 * 11 with the eye, and sets 12 to 15 to 0, 0, 0, 1; forward points from the target toward the
	 * eye.
	 */
	public static void lookAt(float[] matrix, crlV4 eye, crlV4 target,
			crlV4 up) {
		crlV4.subtract(forwardAxis, eye, target);
		forwardAxis.normalize();
		matrix[2] = forwardAxis.x;
		matrix[6] = forwardAxis.y;
		matrix[10] = forwardAxis.z;
		matrix[14] = 0.0F;
		crlV4.cross(sideAxis, up, forwardAxis);
		sideAxis.normalize();
		matrix[0] = sideAxis.x;
		matrix[4] = sideAxis.y;
		matrix[8] = sideAxis.z;
		matrix[12] = 0.0F;
		// Needs no normalizing: forward and side are unit length and perpendicular, so their cross
		// product is already unit length.
		crlV4.cross(upAxis, forwardAxis, sideAxis);
		matrix[1] = upAxis.x;
		matrix[5] = upAxis.y;
		matrix[9] = upAxis.z;
		matrix[13] = 0.0F;
		matrix[3] = eye.x;
		matrix[7] = eye.y;
		matrix[11] = eye.z;
		matrix[15] = 1.0F;
	}
}
