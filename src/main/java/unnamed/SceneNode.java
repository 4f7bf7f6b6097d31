/*
 * Wraps an M3G Group so that callers can position, rotate and scale it through a single object.
 * The no-argument constructor creates a new empty Group.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class SceneNode {
	public Group group;
	static {
		new Transform();
	}
	public SceneNode() {
		this.group = new Group();
	}

	public SceneNode(Group group) {
		this.group = group;
	}

	/**
	 * Replaces the existing translation rather than adding to it.
	 */
	public final void setPosition(float x, float y, float z) {
		((Transformable) this.group).setTranslation(x, y, z);
	}

	/**
	 * Multiplies a rotation by angle degrees about the given axis onto the current orientation, so
	 * calls accumulate.
	 */
	public final void rotate(float angle, float x, float y, float z) {
		((Transformable) this.group).postRotate(angle, x, y, z);
	}

	/**
	 * Multiplies each axis of the current scale by the given factor.
	 */
	public final void scale(float x, float y, float z) {
		((Transformable) this.group).scale(x, y, z);
	}
}
