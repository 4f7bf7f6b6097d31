/*
 * Edits the settings screens of the full flavour by keys, then builds a second Game over the same
 * canvas and record store to show what was written. The store is in emulator memory, so this
 * checks a save within one run. The second test checks that the sound switch stops and restarts
 * music index 5 at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuPlayTest.BACK;
import static unnamed.MenuPlayTest.DOWN;
import static unnamed.MenuPlayTest.FIRE;
import static unnamed.MenuPlayTest.LEFT;
import static unnamed.MenuPlayTest.OK;
import static unnamed.MenuPlayTest.RIGHT;
import static unnamed.MenuPlayTest.UP;
import static unnamed.MenuPlayTest.keys;
import static unnamed.MenuPlayTest.screen;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings: names, weapon settings and sound, and what of them the record store keeps. */
public class SettingsSaveTest {
	@BeforeClass
	public static void start() throws Exception {
		MenuPlayTest.toMainMenu("jad/full.jad", 0);
	}

	@Test
	public void namesWeaponSettingsAndUnlocksSurviveARestart() throws Exception {
		keys(RIGHT, RIGHT, FIRE, FIRE);
		assertEquals(10, screen());
		// The first letter goes up from A to B, then the cursor moves right and the second letter
		// goes down from L to K: ALPHA becomes BKPHA.
		keys(FIRE, UP, RIGHT, DOWN, OK); // ALPHA -> BKPHA
		assertEquals(5, screen());
		assertEquals("BKPHA", Phone.canvas.game.playerNames[0]);
		keys(DOWN, FIRE, DOWN);
		assertEquals(11, screen());
		// The expected values wrap: ammo at 9 goes to -1 and a crate chance of 0 goes to 5.
		int ammo = Game.itemSettings[13][0] == 9 ? -1 : Game.itemSettings[13][0] + 1;
		int crates = Game.itemSettings[13][2] == 0 ? 5 : Game.itemSettings[13][2] - 1;
		keys(RIGHT, UP, RIGHT, DOWN, LEFT); // ammo +1; next page, crate chance -1
		assertEquals(14, screen());
		keys(OK);
		assertEquals(5, screen());
		// A won mission unlocks the next one and saves, as the battle's result screen does.
		Game.missionUnlocked |= 1 << 1;
		Phone.canvas.game.saveSettings();

		// Building a Game reloads the store into Game's statics, so the static asserts below read
		// what was loaded, not what was left in memory.
		Game restarted = new Game(Phone.canvas, "rpWoRmS2RMS_049");
		assertEquals("BKPHA", restarted.playerNames[0]);
		assertEquals("SARGE", restarted.playerNames[1]);
		assertEquals(ammo, Game.itemSettings[13][0]);
		assertEquals(crates, Game.itemSettings[13][2]);
		// Bit 1 added to bit 0 gives 3; the campaign stays at 1.
		assertEquals(3, Game.missionUnlocked);
		assertEquals(1, Game.campaignUnlocked);
		keys(BACK);
	}

	@Test
	public void soundSwitchStopsAndStartsTheMusic() throws Exception {
		keys(RIGHT, RIGHT, FIRE, UP);
		assertEquals(5, screen());
		long end = System.currentTimeMillis() + 3000;
		while (Phone.canvas.game.soundManager.findPlayingIndex() != 5 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(5, Phone.canvas.game.soundManager.findPlayingIndex());
		keys(FIRE);
		assertFalse(Game.soundEnabled);
		assertEquals(-1, Phone.canvas.game.soundManager.findPlayingIndex());
		keys(FIRE);
		assertTrue(Game.soundEnabled);
		assertEquals(5, Phone.canvas.game.soundManager.findPlayingIndex());
		keys(BACK);
	}
}
