/*
 * Keeps each puff as a long[] in a Vector. schedule and spawn add puffs, draw moves and paints the
 * live ones, clear drops the expired ones and reset drops them all. The drift comes from frameStep
 * set by setFrameStep, the culling area from setViewport, and the screen offset from
 * CollisionMap's camera.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived puffs drawn over the terrain: dust behind a sliding unit, sparks of a melee hit and
 * the smoke of a destroyed crate. A puff may be scheduled to start after a delay; it drifts by
 * its direction, rises and fades out after LIFETIME ms.
 */
public final class Events {
	private static final int LIFETIME = 600;
	private static final int[] colors = { 0xc8b48c, 0xffffff, 0x808080, 0xffc040, 0xffff80 };
	private final Game game;
	/** Each puff: {type, x, y, direction, size, start time}. */
	private final Vector puffs = new Vector();
	private int frameStep;
	private int viewX;
	private int viewY;

	public Events(Game game) {
		this.game = game;
	}

	/** Adds a puff at a pixel position that starts delayMs from now. */
	public final void schedule(byte type, int x, int y, int direction, int count, int delayMs) {
		// A count below 1 is stored as size 1 and any other count as count + 1, so spawn's 2
		// becomes size 3.
		puffs.addElement(new long[] { type, x, y, direction, count < 1 ? 1 : count + 1,
				System.currentTimeMillis() + delayMs });
	}

	/** Adds n puffs of a kind at once, spread a little around the position. */
	public final void spawn(short x, short y, byte kind, int n) {
		for (int i = 0; i < n; i++) {
			// Each puff gets a drift of -1, 0 or 1 and lands within 4 px of the point.
			schedule(kind, x + game.randomRange(-4, 4), y + game.randomRange(-4, 4), game.randomRange(-1, 1), 2, 0);
		}
	}

	/** The frame step in fixed-point seconds, which sets how far puffs drift this frame. */
	public final void setFrameStep(int step) {
		frameStep = step;
	}

	/** The top-left of the area around the camera; puffs outside it are not drawn. */
	public final void setViewport(int x, int y) {
		viewX = x;
		viewY = y;
	}

	/** Drops the puffs that have faded out. */
	public final void clear() {
		long now = System.currentTimeMillis();
		for (int i = puffs.size() - 1; i >= 0; i--) {
			// A puff scheduled for later has a negative age, so it is kept.
			if (now - ((long[]) puffs.elementAt(i))[5] > LIFETIME) {
				puffs.removeElementAt(i);
			}
		}
	}

	/** Drops every puff, as a new battle starts. */
	public final void reset() {
		puffs.removeAllElements();
	}

	public final void draw(Graphics g) {
		long now = System.currentTimeMillis();
		int ox = CollisionMap.offsetX();
		int oy = CollisionMap.offsetY();
		for (int i = 0; i < puffs.size(); i++) {
			long[] puff = (long[]) puffs.elementAt(i);
			long age = now - puff[5];
			if (age < 0 || age > LIFETIME) {
				continue;
			}
			// The drift is direction × 40 px/s × the frame step. With a step of 280 (0.068 s), 40
			// << 12 times 280 gives 11200, which is 2 px. x is written back to the puff, so the
			// drift adds up over frames.
			puff[1] += FixedPoint.mul((int) puff[3] * 40 << 12, frameStep) >> 12;
			int x = (int) puff[1];
			// y is not stored: it is worked out from the age, rising 1 px every 60 ms.
			int y = (int) puff[2] - (int) (age / 60);
			if (x < viewX || x > viewX + 768 || y < viewY || y > viewY + 512) {
				continue;
			}
			// A size-3 puff starts 6 px wide and grows 1 px every 150 ms, reaching 10 px at 600
			// ms.
			int size = (int) puff[4] * 2 + (int) (age / 150);
			g.setColor(colors[(int) puff[0] % colors.length]);
			g.fillArc(x - ox - size / 2, y - oy - size / 2, size, size, 0, 360);
		}
	}
}
