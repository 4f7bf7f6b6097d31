/*
 * A single per-frame step with no arguments and no result.
 */
package unnamed;

/**
 * Anything a scene updates once a frame.
 */
public interface Entity {
	void update();
}
