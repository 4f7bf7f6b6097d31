/*
 * Camera that keeps a position, a target and an up vector and turns them into its inherited matrix
 * through crlM44.lookAt. init must run before setOrbit or updateTransform, because it creates the
 * vectors and places the camera at (0, 0, 120) looking at the origin with +Y up. setOrbit changes
 * only the vectors, so updateTransform has to follow for the matrix to change.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public final class Camera extends TransformBase {
	private crlV4 position;
	public crlV4 target;
	private crlV4 rotation;
	private crlV4 up;
	private float distance = 120.0F;

	public Camera(int animationCount) {
	}

	public final void init(Entity entity) {
		this.position = new crlV4();
		this.target = new crlV4();
		this.rotation = new crlV4();
		this.up = new crlV4(0.0F, 1.0F, 0.0F);
		this.up.set(0.0F, 1.0F, 0.0F);
		this.target.x = 0.0F;
		this.target.y = 0.0F;
		this.target.z = 0.0F;
		this.rotation.x = 0.0F;
		this.rotation.y = 0.0F;
		this.rotation.z = 0.0F;
		this.position.x = 0.0F;
		this.position.y = 0.0F;
		this.position.z = this.distance;
	}

	public final void updateTransform() {
		crlM44.lookAt(super.matrix, this.position, this.target, this.up);
	}

	/**
	 * Clamps yaw to [-295, 295] and pitch to [-144, 88], then gives position and target the same x
	 * and y, so the view direction stays along z. Example: setOrbit(300, 100) puts both at x 295,
	 * y -88.
	 */
	public final void setOrbit(int yaw, int pitch) {
		if (yaw < -295) {
			yaw = -295;
		}

		if (yaw > 295) {
			yaw = 295;
		}

		if (pitch < -144) {
			pitch = -144;
		}

		if (pitch > 88) {
			pitch = 88;
		}

		this.position.x = (float) yaw;
		this.position.y = (float) (-pitch);
		this.position.z = this.position.z;
		this.target.x = (float) yaw;
		this.target.y = (float) (-pitch);
		this.target.z = 0.0F;
		this.rotation.x = (float) yaw;
		this.rotation.y = (float) (-pitch);
		this.rotation.z = 0.0F;
	}
}
