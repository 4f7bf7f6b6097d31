/*
 * Holds the harness shared by the battle tests plus one test of a human turn. The harness covers
 * key codes, starting a battle by menu keys, leaving it, waiting on battle states, and flat, which
 * rebuilds a known field while the canvas is paused. A test calls battle to get a Battle waiting
 * for input, flat to place units, then presses keys through Phone and polls fields of Battle, Game
 * and Actor. The game runs on its own thread, so every check comes only after a wait or a sleep.
 * BattleRulesTest imports these helpers statically.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A human turn of a quick battle started from the menu: walk, jump, aim, the weapon grid and a shot. */
public class BattleTurnTest {
	/**
	 * The negative codes go straight to keyPressed for the arrows, fire and soft keys; STAR and
	 * POUND are the characters '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7, STAR = 42, POUND = 35;

	/** Starts the MIDlet with sound off and English, and waits for the main menu. */
	static void toMenu(String jad) throws Exception {
		Phone.toMainMenu(jad, SOFT_L, 0);
	}

	/** Presses the keys, then waits until the battle they start waits for a human's key. */
	static Battle battle(int... keys) throws Exception {
		// An empty key list skips the menu reset and only waits, for a battle that is already
		// being started.
		if (keys.length > 0) {
			// From the main menu, with its cursors at their first entries.
			Phone.canvas.menuScreen.resetGame();
			MenuScreen.setScreen(1);
		}
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
		}
		// First the canvas must reach state 13, the battle running; then the battle itself must
		// reach state 16.
		Phone.waitFor(13, 20000);
		waitBattle(16, 20000);
		return Phone.canvas.battle;
	}

	/** Pauses, asks to quit and confirms, which leads back to the main menu. */
	static void leave() throws InterruptedException {
		Phone.press(SOFT_R);
		Phone.press(SOFT_L);
		Phone.press(SOFT_R);
		Phone.waitFor(10, 3000);
	}

	/**
	 * Polls every 20 ms; the failure message names the state actually reached, which shows where a
	 * battle stalled.
	 */
	static void waitBattle(int state, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (Phone.canvas.battle.state != state) {
			assertTrue("battle state " + Phone.canvas.battle.state + ", expected " + state, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Unlike Phone.press, this keeps the key down for ms so that held movement can be measured;
	 * the 100 ms after release lets the game thread see the release before the caller reads
	 * positions.
	 */
	static void hold(int key, int ms) throws InterruptedException {
		Phone.canvas.keyPressed(key);
		Thread.sleep(ms);
		Phone.canvas.keyReleased(key);
		Thread.sleep(100);
	}

	/** Waits until the unit stands on the ground, ready for a key. */
	static void stand(Actor a) throws InterruptedException {
		// Standing means flag bit 2 is set and action is 0. Gives up quietly after 100 tries,
		// about 2 s, so it is the caller's next assert that fails.
		for (int i = 0; i < 100 && ((a.flags & 2) == 0 || a.action != 0); i++) {
			Thread.sleep(20);
		}
	}

	static Actor unit(int player, int index) {
		return (Actor) Game.players[player].units.elementAt(index);
	}

	/** Solid cells of the terrain. */
	static int terrain() {
		// Counts set bits across blockMap, one per solid cell; the turn test compares the count
		// before and after a shot to see the ground carved.
		int n = 0;
		for (int row = 0; row < CollisionMap.ROWS; row++) {
			for (int word = 0; word < CollisionMap.WORDS; word++) {
				n += Integer.bitCount(CollisionMap.blockMap[row][word]);
			}
		}
		return n;
	}

	/**
	 * Pauses the battle, lays flat ground from y 300 down, clears all but the units and stands
	 * them at xs in turn (player 0's first) facing +x, then runs edit and resumes.
	 */
	static void flat(Runnable edit, int... xs) throws InterruptedException {
		Phone.canvas.pause();
		// The sleep gives the game thread time to notice the pause before the map and object list
		// change under it.
		Thread.sleep(150);
		for (int row = 0; row < CollisionMap.ROWS; row++) {
			for (int word = 0; word < CollisionMap.WORDS; word++) {
				// Every word becomes all ones (-1) from row 150 down and zero above, so the ground
				// is flat with nothing floating over it.
				CollisionMap.blockMap[row][word] = row >= 150 ? -1 : 0;
			}
		}
		EntityList objects = Phone.canvas.battle.objectManager.objects;
		// Walks backwards so that removing an entry does not shift ones not yet checked; only type
		// 0 objects, the units, stay.
		for (int i = objects.size - 1; i >= 0; i--) {
			if (objects.get(i).type != 0) {
				objects.remove(i);
			}
		}
		// xs needs one entry per unit over all players, in player then unit order; too few entries
		// throws ArrayIndexOutOfBoundsException.
		int k = 0;
		for (int p = 0; p < Game.playerCount; p++) {
			for (int u = 0; u < Game.players[p].units.size(); u++) {
				Actor a = unit(p, u);
				// y 299 is just above the first solid row.
				a.setPos(xs[k++] << 12, 299 << 12);
				a.setAction(0);
				// 0x26 includes bit 2, which stand reads as being on the ground.
				a.flags = 0x26;
				a.health = 100;
				a.pendingDamage = 0;
			}
		}
		// edit runs after the reset and still paused, so its changes override the defaults just
		// set.
		if (edit != null) {
			edit.run();
		}
		Phone.canvas.resume();
	}

	@BeforeClass
	public static void start() throws Exception {
		toMenu("jad/full.jad");
	}

	@Test
	public void humanTurnWalksJumpsAimsChoosesAWeaponAndFires() throws Exception {
		Battle battle = battle(FIRE, FIRE);
		// The own unit stands at 300 and unit(1, 0) at 400, far enough that walking and jumping
		// cannot reach it.
		flat(null, 300, 40, 80, 120, 400, 700, 660, 620);
		Actor me = unit(0, 0);
		Phone.press(UP);
		// UP hands the turn to the human, putting the battle into state 2.
		assertEquals(2, battle.state);
		int x = me.body.position.x;
		hold(RIGHT, 400);
		assertTrue(me.body.position.x > x);
		assertEquals(0, me.action);
		stand(me);
		// STAR makes a short hop: 100 ms later the unit must be above its standing y of 299.
		Phone.press(STAR);
		Thread.sleep(100);
		assertTrue(me.body.position.y < 299 << 12);
		stand(me);
		x = me.body.position.x;
		Phone.press(POUND);
		Thread.sleep(1200);
		// POUND must carry the unit more than 10 px forward within 1.2 s.
		assertTrue(me.body.position.x > x + (10 << 12));
		int angle = Battle.angle;
		hold(UP, 300);
		assertTrue(Battle.angle > angle);
		// The grid opens on the bazooka (7); down is the grenade (14).
		Phone.press(SOFT_L);
		assertEquals(3, battle.state);
		Phone.press(DOWN);
		Phone.press(FIRE);
		assertEquals(14, Game.players[0].selectedType);
		assertEquals(2, battle.state);
		// Type 13 has no stock and the jet pack (0), locked for four rounds, not yet: both are refused.
		Phone.press(SOFT_L);
		Phone.press(LEFT);
		Phone.press(FIRE);
		assertEquals(14, Game.players[0].selectedType);
		// Writes 4 into column 1 of the jet pack's row of itemSettings, the four-round lock the
		// comment above describes.
		Game.itemSettings[Game.typeIndex(0)][1] = 4;
		Phone.press(SOFT_L);
		Phone.press(UP);
		for (int i = 0; i < 6; i++) {
			Phone.press(LEFT);
		}
		Phone.press(FIRE);
		// The refused choice keeps the grid open (state 3) and the grenade selected.
		assertEquals(3, battle.state);
		assertEquals(14, Game.players[0].selectedType);
		Phone.press(DOWN);
		Phone.press(FIRE);
		assertEquals(7, Game.players[0].selectedType);
		// A short press fires the bazooka level at low power, next to the enemy 30 px away.
		flat(new Runnable() {
			public void run() {
				Battle.angle = 0;
			}
		}, 300, 40, 80, 120, 330, 700, 660, 620);
		Actor foe = unit(1, 0);
		// Ground cells counted before the shot; the foe's health is polled for up to 12 s because
		// the shell and blast take several frames.
		int ground = terrain();
		Phone.press(FIRE);
		long end = System.currentTimeMillis() + 12000;
		while (foe.health == 100 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(foe.health < 100);
		assertTrue(terrain() < ground);
	}
}
