/*
 * Drives whole computer turns through the shared BattleTurnTest helpers on the full flavour, which
 * is started once for the class. Each test ends the human turn by setting state 15 inside flat,
 * then waits on battle states with time limits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A computer turn of a quick battle, from its start to the shot, with no keys pressed. */
public class AiTurnTest {
	@BeforeClass
	public static void start() throws Exception {
		BattleTurnTest.toMenu("jad/full.jad");
	}

	@Test
	public void computerTurnFindsTheHumanAimsFiresAndHurtsIt() throws Exception {
		final Battle battle = BattleTurnTest.battle(BattleTurnTest.FIRE, BattleTurnTest.FIRE);
		// The human's turn ends at once, with the computer's unit 120 px away on flat ground.
		BattleTurnTest.flat(new Runnable() {
			public void run() {
				battle.state = 15;
			}
		}, 300, 40, 80, 120, 420, 700, 660, 620);
		Actor human = BattleTurnTest.unit(0, 0);
		BattleTurnTest.waitBattle(17, 8000);
		assertEquals(1, Battle.currentUnit);
		assertTrue(Game.players[1].computerControlled);
		BattleTurnTest.waitBattle(31, 5000);
		Actor shot = Battle.activeObject;
		assertTrue(shot.type != 0 && battle.objectManager.objects.size > 8);
		long end = System.currentTimeMillis() + 15000;
		// The poll stops at state 16 with no damage left pending on the human, or after 15 s; the
		// asserts below then decide the result.
		while ((battle.state != 16 || human.pendingDamage != 0) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(0, Battle.currentUnit);
		assertTrue(human.health < 100);
		BattleTurnTest.leave();
	}

	@Test
	public void computerWithNoShotWalksTheOtherWayWhenAWallBlocksItsWayToTheHuman() throws Exception {
		final Battle battle = BattleTurnTest.battle(BattleTurnTest.FIRE, BattleTurnTest.FIRE);
		BattleTurnTest.flat(new Runnable() {
			public void run() {
				// A wall 50 px high just left of the computer's unit, and nothing to fire.
				for (int row = 100; row < 150; row++) {
					// Bits 8 to 17 of word 6 are map columns 200 to 209, which is x 400 to 419,
					// since each column covers two pixels.
					CollisionMap.blockMap[row][6] |= 0x3ff00;
				}
				for (int t = 0; t < 49; t++) {
					Game.players[1].counts[t] = 0;
				}
				battle.state = 15;
			}
		}, 300, 40, 80, 120, 420, 700, 660, 620);
		Actor walker = BattleTurnTest.unit(1, 0);
		BattleTurnTest.waitBattle(21, 10000);
		Thread.sleep(500);
		// Positions are fixed point shifted by 12, so this asks for an x past 421 px, on the far
		// side from the wall.
		assertTrue(walker.body.position.x > 421 << 12);
		BattleTurnTest.waitBattle(16, 30000);
		BattleTurnTest.leave();
	}
}
