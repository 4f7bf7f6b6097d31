/*
 * Drives battles through the helpers of BattleTurnTest. Each test starts a battle by menu keys,
 * then calls flat to pause, rebuild even ground and place every unit, and edits actor or battle
 * fields inside that pause. It then waits on battle states and checks damage, terrain cells, turn
 * handover, results and unlock counters. All four tests share one MIDlet started once in start, so
 * each must end back at the main menu, through leave or a soft key on the result screen, for the
 * next key sequence to work.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleTurnTest.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a battle rests on: blasts, falls and water, turn order, and how a battle ends. */
public class BattleRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		toMenu("jad/full.jad");
	}

	@Test
	public void blastsCarveTheirCircleAndHurtByDistanceFallsHurtAndTheWaterDrowns() throws Exception {
		battle(FIRE, FIRE);
		// flat places player 0 at xs 100, 40, 80, 120 and player 1 at 310, 330, 500, 700. Near
		// therefore stands 10 px and far 30 px right of x 300. Faller and sinker are moved away
		// afterwards, and dying is unit(0, 1) at x 40.
		final Actor near = unit(1, 0), far = unit(1, 1), faller = unit(1, 2), sinker = unit(1, 3), dying = unit(0, 1);
		flat(new Runnable() {
			public void run() {
				// The asserts below expect a hole around (300, 299): open 11 px below, still solid
				// 31 px below and 40 px to the side.
				unit(0, 0).spawnAt(300, 299, (byte) 3);
				// Shifting by 12 turns pixels into the fixed-point positions, 4096 per pixel, so
				// the faller starts 149 px above the ground at 299.
				faller.setPos(500 << 12, 150 << 12);
				sinker.setPos(700 << 12, 390 << 12);
				dying.health = 0;
				dying.setAction(4);
			}
		}, 100, 40, 80, 120, 310, 330, 500, 700);
		// A unit out of health blows up once, with one small blast, as its last animation plays.
		Vector blasts = new Vector();
		// Samples every 5 ms for 1.5 s, since a blast object may be added and removed between
		// samples; the Vector counts an object seen in several samples once.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(5)) {
			EntityList objects = Phone.canvas.battle.objectManager.objects;
			for (int i = 0; i < objects.size; i++) {
				try {
					Actor a = objects.get(i);
					if (a.type == 2 && !blasts.contains(a)) {
						blasts.addElement(a);
					}
				} catch (IndexOutOfBoundsException removedMeanwhile) {
				}
			}
		}
		// Exactly one type 2 object over the whole window; a second would mean the dying unit blew
		// up twice.
		assertEquals(1, blasts.size());
		assertTrue(CollisionMap.isClear((short) 300, (short) 310));
		assertFalse(CollisionMap.isClear((short) 300, (short) 330));
		assertFalse(CollisionMap.isClear((short) 340, (short) 302));
		// Damage is pending and negative: the unit 10 px away must lose more than the one 30 px
		// away, and that one must lose something.
		assertTrue(near.pendingDamage < far.pendingDamage && far.pendingDamage < 0);
		assertTrue(faller.pendingDamage < 0);
		// The sinker must lose exactly the 100 health that flat gave it.
		assertEquals(-100, sinker.pendingDamage);
		// The unit that spawned the blast stands at x 100, 200 px from it, and must take nothing.
		assertEquals(0, unit(0, 0).pendingDamage);
		leave();
	}

	@Test
	public void turnsPassToTheOtherSideAndToTheNextLivingUnit() throws Exception {
		final Battle battle = battle(FIRE, FIRE);
		flat(new Runnable() {
			public void run() {
				unit(1, 0).health = 0;
				// Written while paused, state 15 hands the battle a dead unit at player 1's front,
				// which the next turn must skip.
				battle.state = 15;
			}
		}, 300, 40, 80, 120, 700, 660, 620, 580);
		waitBattle(17, 8000);
		// Player 1 must get the move, with unit(1, 0) dead passed over for unit(1, 1);
		// reserveCount is expected to be 3 with one of its four units dead.
		assertEquals(1, Battle.currentUnit);
		assertTrue(Game.players[1].activeUnit == unit(1, 1));
		assertEquals(3, Game.players[1].reserveCount);
		// Up to 30 s for player 1's turn to run out; control then returns to player 0, moving on
		// from unit(0, 0) to unit(0, 1).
		waitBattle(16, 30000);
		assertEquals(0, Battle.currentUnit);
		assertTrue(Game.players[0].activeUnit == unit(0, 1));
		leave();
	}

	@Test
	public void noUnitStartsWhereTheChallengeCrateComesDown() throws Exception {
		// Repeated eight times so that more than one start of the same challenge is sampled.
		for (int run = 0; run < 8; run++) {
			battle(FIRE, RIGHT, FIRE, FIRE);
			Thread.sleep(1500);
			for (int p = 1; p < Game.playerCount; p++) {
				// Only players from index 1 up are checked, and the type 6 object, the challenge
				// crate, must exist in every run.
				assertEquals("run " + run, 0, Game.players[p].counts[48]);
			}
			assertTrue("run " + run, Phone.canvas.battle.objectManager.findByType(6) != null);
			leave();
		}
	}

	@Test
	public void aBattleEndsInADrawALossOrAWinThatUnlocksAndSaves() throws Exception {
		final Battle draw = battle(FIRE, FIRE);
		flat(new Runnable() {
			public void run() {
				for (int p = 0; p < 2; p++) {
					for (int u = 0; u < 4; u++) {
						unit(p, u).health = 0;
					}
				}
				draw.state = 15;
			}
		}, 300, 40, 80, 120, 700, 660, 620, 580);
		waitBattle(11, 10000);
		// With every unit of both sides dead the result is nextAction 1, a draw; soft-left then
		// leaves the result screen for the main menu.
		assertEquals(1, draw.nextAction);
		Phone.press(SOFT_L);
		Phone.waitFor(10, 3000);
		// A campaign level whose human side is lost.
		final Battle loss = battle(FIRE, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
		assertTrue(Game.campaignMode);
		flat(new Runnable() {
			public void run() {
				for (int u = 0; u < Game.players[0].units.size(); u++) {
					unit(0, u).health = 0;
				}
				loss.state = 15;
			}
		}, 300, 40, 80, 120, 700, 660, 620, 580);
		waitBattle(11, 10000);
		assertEquals(3, loss.nextAction);
		// A loss leaves campaignUnlocked at its first bit alone.
		assertEquals(1, Game.campaignUnlocked);
		Phone.press(SOFT_R);
		Phone.waitFor(10, 3000);
		// Challenge level 1 is won by taking its crate, which unlocks and saves level 2.
		battle(FIRE, RIGHT, FIRE, FIRE);
		final Actor crate = Phone.canvas.battle.objectManager.findByType(6);
		flat(new Runnable() {
			public void run() {
				// The crate is put 30 px right of the human unit at x 300, just above the ground;
				// it is re-added because flat removed every non-unit object.
				crate.setPos(330 << 12, 290 << 12);
				Phone.canvas.battle.objectManager.add(crate);
			}
		}, 300, 40, 80, 120);
		// UP first, as in the turn test, where it moves the battle to state 2 before moving keys;
		// walking right for 800 ms reaches the crate.
		Phone.press(UP);
		hold(RIGHT, 800);
		waitBattle(11, 10000);
		Thread.sleep(500);
		// 3 is bits 0 and 1, levels 1 and 2.
		assertEquals(3, Game.challengeUnlocked);
		// Resetting the static to 1 and then having open(true) and close() bring back 3 shows the
		// unlock was written to the record store, not only held in memory.
		Game.challengeUnlocked = 1;
		Phone.canvas.game.open(true);
		Phone.canvas.game.close();
		assertEquals(3, Game.challengeUnlocked);
		Phone.press(SOFT_R);
		Phone.waitFor(10, 3000);
	}
}
