/*
 * Builds one side of a battle and tracks which of its units live and whose turn it is. The
 * constructor fills the weapon stock and drops each unit on ground found by scanning
 * CollisionMap.blockMap. It also sets bit u of aliveMask for unit u. refreshAlive and removeUnit
 * clear bits, prepareTurn picks the next set bit, and endTurnReset totals health over the same
 * bits.
 */
package unnamed;

import java.util.Vector;

/**
 * One side of the battle: a team of units of one slot of the line-up, its weapon stock and, for a
 * computer side, what its planner has chosen.
 */
public final class Player {
	public String name;
	/** The team, 0..3; sides with the same team fight together. */
	public int side;
	/** Controlled by the computer: slot types 4..8. */
	public boolean computerControlled;
	/** The units as Actors; a unit stays in place when it dies, only its aliveMask bit goes. */
	public Vector units = new Vector();
	public int aliveMask;
	public int reserveCount;
	public Actor activeUnit;
	public int activeIndex;
	public byte selectedType;
	/** Stock of each weapon type 0..48; negative is unlimited. */
	public int[] counts = new int[49];
	public boolean dead;
	public boolean fresh;
	public boolean ready;
	public boolean movedThisTurn;
	public int teamTotal;
	// The computer's plan
	public int facing;
	public int bestDistance;
	public Actor targetUnit;
	public int predictedX;
	public int aimAngle;
	public int aimPower;
	public int aimFuse;

	public Player(GameCanvas canvas, Game game, CollisionMap map, int type, int team, int unitCount) {
		// Each slot type owns five consecutive names: the side's name at type * 5, then four unit
		// names that the units cycle through by u % 4.
		name = game.playerNames[type * 5];
		side = team;
		computerControlled = type >= 4;
		// A type starts with the stock of its own settings row; the crate-only types start empty.
		for (int t = 0; t < counts.length; t++) {
			counts[t] = Game.typeRows[t] < 0 ? 0 : Game.itemSettings[Game.typeRows[t]][0];
		}
		selectedType = Game.defaultType;
		int health = 100 + 50 * Game.energyIndex;
		for (int u = 0; u < unitCount; u++) {
			int x = findSpot(game);
			Actor unit = new Actor(canvas, game, game.unitKinds[team & 3], 0, x, groundBelow(x) - 8, health, (byte) u);
			unit.team = game.playerNames[type * 5 + 1 + u % 4];
			if (game.randomRange(0, 1) == 1) {
				unit.flags |= 1;
			}
			units.addElement(unit);
			aliveMask |= 1 << u;
		}
		reserveCount = unitCount;
		// Starting at the last index makes the first prepareTurn wrap round to unit 0; with 4
		// units it checks (3 + 1) % 4 = 0 first.
		activeIndex = unitCount - 1;
		activeUnit = unitCount > 0 ? (Actor) units.elementAt(0) : null;
		dead = unitCount == 0;
		fresh = true;
	}

	/**
	 * A random x on ground above the water; in challenge levels 1 and 2 not where the level's
	 * crate comes down (x 704), so that no unit takes it before the first turn.
	 */
	private static int findSpot(Game game) {
		for (int tries = 0; tries < 50; tries++) {
			int x = game.randomRange(40, CollisionMap.WIDTH - 40);
			boolean underCrate = Game.challengeMode && Game.challengeLevel - 1 < 2 && Math.abs(x - 704) < 32;
			// A spot counts only if its ground lies at least 16 px above the water line; after 50
			// failed tries the map's middle is used unchecked.
			if (groundBelow(x) < CollisionMap.waterLine - 16 && !underCrate) {
				return x;
			}
		}
		return CollisionMap.WIDTH >> 1;
	}

	/** The first solid pixel row from the top at x, or the map's bottom. */
	private static int groundBelow(int x) {
		// The map stores one bit per two pixels, 32 to a word: x 130 gives cx 65, word 2, bit 1,
		// and a hit at row 100 returns pixel 200.
		int cx = x >> 1;
		for (int row = 8; row < CollisionMap.ROWS; row++) {
			if ((CollisionMap.blockMap[row][cx >> 5] & 1 << (cx & 31)) != 0) {
				return row << 1;
			}
		}
		return CollisionMap.HEIGHT;
	}

	/** True while the side has a unit alive. */
	public final boolean computeReady() {
		return aliveMask != 0;
	}

	/** Recomputes which units are alive. */
	public final void refreshAlive() {
		for (int u = 0; u < units.size(); u++) {
			Actor unit = (Actor) units.elementAt(u);
			// Bits are only cleared here, so a unit that drops out stays out even if its health
			// later rises.
			if (unit.health <= 0 || (unit.flags & 0x1000) != 0) {
				aliveMask &= ~(1 << u);
			}
		}
		dead = aliveMask == 0;
	}

	/** The next living unit after the last one takes the turn. */
	public final void prepareTurn() {
		// The current unit is checked last, so a side with one living unit gives it every turn;
		// with none alive nothing changes, and an empty list skips the loop.
		for (int i = 1; i <= units.size(); i++) {
			int u = (activeIndex + i) % units.size();
			if ((aliveMask & 1 << u) != 0) {
				activeIndex = u;
				activeUnit = (Actor) units.elementAt(u);
				return;
			}
		}
	}

	/** Takes unit u out of the team; it stays in the list so indexes keep their meaning. */
	public final void removeUnit(int u) {
		aliveMask &= ~(1 << u);
		dead = aliveMask == 0;
	}

	/** The weapon just used is spent: one less in stock unless the stock is unlimited. */
	public final void spendWeapon() {
		// A stock of 0 stays 0, and negative unlimited stocks are left as they are.
		if (counts[selectedType] > 0) {
			counts[selectedType]--;
		}
	}

	/** Clears the turn's plan and totals the team's health. */
	public final void endTurnReset() {
		movedThisTurn = false;
		bestDistance = 1000;
		targetUnit = null;
		teamTotal = 0;
		for (int u = 0; u < units.size(); u++) {
			if ((aliveMask & 1 << u) != 0) {
				teamTotal += ((Actor) units.elementAt(u)).health;
			}
		}
	}

	/** The unit whose turn it is was hit: the turn allows no further action. */
	public final void onHit() {
		Game.lockedTurn = true;
	}
}
