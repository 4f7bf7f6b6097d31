/*
 * Holds the menu helpers the other menu tests import, plus tests that start a quick battle and
 * level 1 of each level list. The helpers are the key codes of this flavour's menus, a key
 * presser, reflection reads of MenuScreen's private statics, and battleThenBack. battleThenBack
 * ends a battle by forcing the canvas state its result screen would set. Both tests share the
 * MIDlet from start and end on screen 1, the main menu, so either may run first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play: the quick battle and the three level lists, each reached by keys from the main menu. */
public class MenuPlayTest {
	/**
	 * BACK and OK are the same codes as SOFT_L and SOFT_R in BattleTurnTest.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, OK = -7;

	/** Starts the MIDlet with sound on, picks the language that many downs away and waits for the main menu. */
	static void toMainMenu(String jad, int language) throws Exception {
		Phone.toMainMenu(jad, OK, language);
	}

	static void keys(int... codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++) {
			Phone.press(codes[i]);
		}
	}

	/** A private static int of MenuScreen, such as the screen shown. */
	static int menu(String field) throws Exception {
		// getDeclaredField looks only in MenuScreen itself, f.get(null) needs the field to be
		// static, and the Number cast admits byte, short and int fields alike.
		java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		return ((Number) f.get(null)).intValue();
	}

	static int screen() throws Exception {
		return menu("screenState");
	}

	/** Waits for the battle to run, then leaves it by the canvas state its result screen sets. */
	static void battleThenBack(int resultState) throws InterruptedException {
		Phone.waitFor(13, 20000);
		// The state is written from the test thread, so the battle is never played out; the canvas
		// must then return to menu state 10 within 5 s.
		Phone.canvas.state = (byte) resultState;
		Phone.waitFor(10, 5000);
	}

	@BeforeClass
	public static void start() throws Exception {
		toMainMenu("jad/full.jad", 0);
	}

	@Test
	public void quickBattleStartsTwoTeamsOfFour() throws Exception {
		keys(FIRE);
		assertEquals(2, screen());
		keys(FIRE);
		Phone.waitFor(13, 20000);
		// A quick battle sets none of the mode flags.
		assertFalse(Game.challengeMode || Game.missionMode || Game.campaignMode || Game.partyMode);
		assertEquals(2, Game.playerCount);
		assertFalse(Game.players[0].computerControlled);
		assertTrue(Game.players[1].computerControlled);
		assertTrue(Game.players[0].side != Game.players[1].side);
		assertEquals(4, Game.players[0].units.size());
		assertEquals(4, Game.players[1].units.size());
		battleThenBack(14);
		assertEquals(2, screen());
		keys(BACK);
		assertEquals(1, screen());
	}

	/** Enters a level list, tries the locked level 2, then starts level 1 and checks its line-up. */
	private void lockedThenLevelOne(int[] path, int list, int humans, int computers) throws Exception {
		keys(path);
		assertEquals(list, screen());
		// Level 2 is still locked, so the canvas must stay in menu state 10 on the same list.
		keys(RIGHT, FIRE);
		Thread.sleep(300);
		assertEquals(10, Phone.canvas.state);
		assertEquals(list, screen());
		keys(LEFT, FIRE);
		Phone.waitFor(13, 20000);
		assertEquals(humans, Game.players[0].units.size());
		assertEquals(computers, Game.players[1].units.size());
		assertTrue(Game.players[1].computerControlled);
	}

	@Test
	public void levelListsRefuseLockedLevelsAndStartUnlockedOnes() throws Exception {
		lockedThenLevelOne(new int[] { FIRE, RIGHT, FIRE }, 7, 1, 3);
		assertTrue(Game.challengeMode);
		battleThenBack(15);
		keys(BACK);
		lockedThenLevelOne(new int[] { RIGHT, RIGHT, FIRE }, 6, 3, 3);
		assertTrue(Game.missionMode);
		battleThenBack(15);
		keys(BACK);
		lockedThenLevelOne(new int[] { LEFT, FIRE }, 8, 4, 1);
		assertTrue(Game.campaignMode);
		// A win sets the next level's bit, as the battle's result screen does.
		Game.campaignUnlocked |= 1 << Game.campaignLevel;
		battleThenBack(15);
		assertEquals(8, screen());
		// After the win the list stands on level 2, which starts against 2 computer units.
		assertEquals(2, Game.campaignLevel);
		keys(FIRE);
		Phone.waitFor(13, 20000);
		assertEquals(2, Game.players[1].units.size());
		battleThenBack(15);
		keys(BACK, BACK);
		assertEquals(1, screen());
	}
}
