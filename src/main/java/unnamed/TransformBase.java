/*
 * Gives subclasses a 16-element matrix array, allocated per instance.
 */
package unnamed;

/**
 * Base of objects placed by a 4x4 row-major float matrix.
 */
public abstract class TransformBase {
	public float[] matrix = new float[16];
}
