/*
 * Walks the multiplayer menus of the full flavour with key sequences that depend on where each
 * cursor starts, since both tests share one MIDlet from start and each ends at the main menu. The
 * custom test edits slots, teams and options on screen 4 and checks that invalid line-ups are
 * refused. It then starts the battle and checks that Game holds the set-up. The party test sets
 * level and player masks, plays every round by writing its time left, and checks the scores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuPlayTest.BACK;
import static unnamed.MenuPlayTest.DOWN;
import static unnamed.MenuPlayTest.FIRE;
import static unnamed.MenuPlayTest.LEFT;
import static unnamed.MenuPlayTest.OK;
import static unnamed.MenuPlayTest.RIGHT;
import static unnamed.MenuPlayTest.UP;
import static unnamed.MenuPlayTest.battleThenBack;
import static unnamed.MenuPlayTest.keys;
import static unnamed.MenuPlayTest.screen;

import org.junit.BeforeClass;
import org.junit.Test;

/** Multiplayer: the custom battle set-up and party mode, reached by keys from the main menu. */
public class MenuMultiplayerTest {
	@BeforeClass
	public static void start() throws Exception {
		MenuPlayTest.toMainMenu("jad/full.jad", 0);
	}

	/**
	 * Sums the units of all four slots; an empty slot adds 0.
	 */
	private static int units() {
		return Game.slotUnits[0] + Game.slotUnits[1] + Game.slotUnits[2] + Game.slotUnits[3];
	}

	/** Confirm must leave the set-up on screen while it is invalid. */
	private static void confirmRefused() throws Exception {
		keys(OK);
		Thread.sleep(200);
		// The canvas stays in the menu state 10 instead of moving toward a battle.
		assertEquals(10, Phone.canvas.state);
		assertEquals(4, screen());
	}

	@Test
	public void customSetUpRefusesInvalidLineUpsAndStartsTheBattleItDescribes() throws Exception {
		keys(RIGHT, FIRE, FIRE);
		assertEquals(4, screen());
		confirmRefused(); // one team alone
		keys(FIRE, UP, FIRE); // slot 1: empty -> computer 5
		assertEquals(8, Game.slotType[1]);
		keys(RIGHT, FIRE, FIRE, FIRE); // slot 1's team 1 -> 0, the same as slot 0's
		confirmRefused();
		keys(FIRE, RIGHT, FIRE, FIRE, FIRE); // team 1 again; slot 1 gets 4 units
		assertEquals(8, units());
		keys(LEFT, LEFT, DOWN, FIRE, UP, FIRE); // slot 2: computer 5 is taken, so computer 4
		assertEquals(7, Game.slotType[2]);
		keys(RIGHT, RIGHT, FIRE); // at the cap of 9 a slot cannot grow
		// The slots held 4, 4 and 1 units, 9 in all, so growing is refused.
		assertEquals(9, units());
		keys(UP, FIRE); // ... and a slot of 4 drops to 1
		// 9 minus the 3 units the slot of 4 loses gives 6.
		assertEquals(6, units());
		boolean map = Game.mapOption;
		int turnTime = Game.turnTimeIndex, matchTime = Game.matchTimeIndex, energy = Game.energyIndex;
		// Energy cycles through 3 values and both times through 6, so the asserts use modulo and
		// work from any starting value.
		keys(DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, LEFT, FIRE, LEFT, FIRE, LEFT, FIRE);
		assertEquals(!map, Game.mapOption);
		assertEquals(1, Game.backdropIndex);
		assertEquals((energy + 1) % 3, Game.energyIndex);
		assertEquals((matchTime + 1) % 6, Game.matchTimeIndex);
		assertEquals((turnTime + 1) % 6, Game.turnTimeIndex);
		keys(OK);
		Phone.waitFor(13, 20000);
		// Three filled slots give three players.
		assertEquals(3, Game.playerCount);
		assertEquals(1, Phone.canvas.game.collisionMap.mode);
		// Energy adds 50 health per step, for example 200 at energyIndex 2.
		assertEquals(100 + 50 * Game.energyIndex, ((Actor) Game.players[0].units.elementAt(0)).health);
		battleThenBack(14);
		// Leaving the battle returns to the set-up screen.
		assertEquals(4, screen());
		keys(BACK, BACK);
		assertEquals(1, screen());
	}

	/** Plays the shown player's round of the party, which ends with the time left. */
	private static void round(int player, int level, int timeLeft) throws Exception {
		keys(FIRE);
		assertEquals(9, screen());
		assertEquals(player, Game.currentPlayer);
		assertEquals(level, Game.partyLevel);
		keys(FIRE);
		Phone.waitFor(13, 20000);
		assertTrue(Game.partyMode);
		// A party round plays as player 0, who takes the shown player's name at index player * 5
		// of playerNames.
		assertEquals(Phone.canvas.game.playerNames[player * 5], Game.players[0].name);
		// The round's time left is written directly rather than played, and state 15 then ends the
		// round.
		Game.playerTimes[player] = timeLeft;
		battleThenBack(15);
	}

	@Test
	public void partyRunsEachPlayersRoundOfEachLevelThenTheFinalRanking() throws Exception {
		keys(RIGHT, FIRE, RIGHT, FIRE);
		assertEquals(19, screen());
		keys(DOWN, DOWN, RIGHT, UP, UP, UP, RIGHT, RIGHT, RIGHT); // levels 1 and 3; players up to 4
		// 5 is bits 0 and 2, levels 1 and 3; 15 is four players and 3 is two.
		assertEquals(5, Game.partyLevelMask);
		assertEquals(15, Game.partyPlayerMask);
		keys(LEFT, LEFT, LEFT); // ... and down to 2
		assertEquals(3, Game.partyPlayerMask);
		keys(FIRE);
		assertEquals(20, screen());
		round(0, 1, 50);
		assertEquals(20, screen());
		round(1, 1, 70);
		// Level 1 is over: the best time scores, and level 3 starts afresh.
		assertEquals(20, screen());
		// Player 1's 70 beats player 0's 50, so player 1 scores 1, and player 0's time is reset to
		// -1 for the next level.
		assertEquals(1, Game.playerScores[1]);
		assertEquals(-1, Game.playerTimes[0]);
		round(0, 3, -2);
		round(1, 3, 30);
		assertEquals(21, screen());
		assertEquals(0, Game.playerScores[0]);
		// Player 0's -2 loses level 3 to player 1's 30, giving final scores of 0 and 2.
		assertEquals(2, Game.playerScores[1]);
		keys(FIRE);
		assertEquals(3, screen());
		keys(BACK);
	}
}
