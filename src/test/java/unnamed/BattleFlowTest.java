/*
 * Plays battles started from the menus, using the shared BattleTurnTest helpers on the full
 * flavour. One test steps through the pause and quit-confirm keys, then starts a battle along each
 * of five menu key paths. The other wins a battle, replays it, loses the replay and returns to the
 * menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleTurnTest.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battles as the menus start them, the pause screen, and the way out through the result screen. */
public class BattleFlowTest {
	@BeforeClass
	public static void start() throws Exception {
		toMenu("jad/full.jad");
	}

	@Test
	public void everyMenuModeStartsABattleThatReachesAHumanTurnAndThePauseQuitsOrResumes() throws Exception {
		battle(FIRE, FIRE);
		// The right soft key pauses and resumes; inside the pause the left key opens and then
		// cancels the quit confirmation, leaving canvas state 13.
		Phone.press(SOFT_R);
		assertTrue(GameCanvas.isPaused);
		Phone.press(SOFT_L);
		assertTrue(GameCanvas.confirmingQuit);
		Phone.press(SOFT_L);
		assertFalse(GameCanvas.confirmingQuit);
		Phone.press(SOFT_R);
		assertFalse(GameCanvas.isPaused);
		assertEquals(13, Phone.canvas.state);
		leave();
		assertFalse(GameCanvas.isPaused);
		int[][] modes = { { FIRE, RIGHT, FIRE, FIRE }, { FIRE, RIGHT, RIGHT, FIRE, FIRE }, { FIRE, RIGHT, RIGHT, RIGHT, FIRE, FIRE },
				{ RIGHT, FIRE, FIRE, FIRE, UP, FIRE, SOFT_R }, { RIGHT, FIRE, RIGHT, FIRE, FIRE, FIRE, FIRE } };
		boolean[] seen = new boolean[4];
		for (int m = 0; m < modes.length; m++) {
			battle(modes[m]);
			assertFalse(Game.players[Battle.currentUnit].computerControlled);
			seen[0] |= Game.challengeMode;
			seen[1] |= Game.missionMode;
			seen[2] |= Game.campaignMode;
			seen[3] |= Game.partyMode;
			leave();
		}
		// Each mode flag must be set by at least one of the five paths; no single path has to set
		// any particular flag.
		assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
	}

	@Test
	public void aBattlePlayedToTheEndShowsItsResultThenReplaysOrGoesBackToTheMenu() throws Exception {
		final Battle battle = battle(FIRE, FIRE);
		flat(new Runnable() {
			public void run() {
				Battle.angle = 0;
				for (int u = 1; u < 4; u++) {
					unit(1, u).health = 0;
				}
				unit(1, 0).health = 5;
			}
		}, 300, 40, 80, 120, 330, 700, 660, 620);
		Phone.press(UP);
		Phone.press(FIRE);
		waitBattle(11, 20000);
		assertEquals(2, battle.nextAction);
		assertEquals(0, Game.players[1].aliveMask);
		Phone.press(SOFT_R);
		Battle replay = battle();
		assertTrue(replay != battle);
		// A replay is a new Battle whose computer side is back to its full 4 units.
		assertEquals(4, Game.players[1].reserveCount);
		// Every unit of the human side is lost: the other side wins, and the left key leads back.
		flat(new Runnable() {
			public void run() {
				for (int u = 0; u < 4; u++) {
					unit(0, u).health = 0;
				}
				Phone.canvas.battle.state = 15;
			}
		}, 300, 40, 80, 120, 330, 700, 660, 620);
		waitBattle(11, 20000);
		// nextAction is 2 after this loss, just as after the win.
		assertEquals(2, replay.nextAction);
		Phone.press(SOFT_L);
		Phone.waitFor(10, 3000);
	}
}
