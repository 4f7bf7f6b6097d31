/*
 * Checks the main menu's side screens on one running MIDlet in the full flavour with sound on:
 * credits, help, a pause raised by hiding the canvas, and the quit prompt. JUnit runs the tests in
 * name order because each begins on the main menu the previous one left. quitPromptEndsTheMidlet
 * sorts last and ends the MIDlet. Menu positions are read from MenuScreen's private fields through
 * MenuPlayTest.menu.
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
import static unnamed.MenuPlayTest.menu;
import static unnamed.MenuPlayTest.screen;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import Worms2007.Worms2007;

/** Credits, help, the pause in the menu and the quit prompt; quitting runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFrontTest {
	@BeforeClass
	public static void start() throws Exception {
		MenuPlayTest.toMainMenu("jad/full.jad", 0);
	}

	/**
	 * Polls up to 3 s for sound index 5, the music playing on the menu; it returns quietly on
	 * timeout, so the assert after it reports the failure.
	 */
	private static void waitForMusic() throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		while (Phone.canvas.game.soundManager.findPlayingIndex() != 5 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	@Test
	public void creditsScrollWithinTheirLines() throws Exception {
		keys(DOWN, DOWN, FIRE); // with the promo cell the menu is three rows of two
		assertEquals(17, screen());
		// Fifteen downs are more than enough to reach the end of the scroll.
		for (int i = 0; i < 15; i++) {
			keys(DOWN);
		}
		Thread.sleep(200);
		// 26 lines in a 14-line window: the last line drawn is the next to last.
		assertEquals(Game.creditLines.length - 15, menu("scrollPos"));
		keys(UP);
		assertEquals(Game.creditLines.length - 16, menu("scrollPos"));
		keys(BACK);
		assertEquals(1, screen());
		// Leaving the credits resets their scroll.
		assertEquals(0, menu("scrollPos"));
	}

	@Test
	public void helpPagesTurnAndScroll() throws Exception {
		keys(DOWN, RIGHT, FIRE);
		assertEquals(18, screen());
		keys(DOWN, DOWN);
		assertEquals(2, menu("scrollOffset"));
		keys(LEFT); // page 1 -> 4
		assertEquals(3, menu("listIndex"));
		// Turning a page resets its scroll to the top.
		assertEquals(0, menu("scrollOffset"));
		keys(RIGHT);
		assertEquals(0, menu("listIndex"));
		keys(BACK);
		assertEquals(1, screen());
	}

	@Test
	public void hidingTheCanvasPausesAndMutesUntilConfirm() throws Exception {
		waitForMusic();
		assertEquals(5, Phone.canvas.game.soundManager.findPlayingIndex());
		// Calling hideNotify directly does what the emulator does when the canvas is hidden; sound
		// is switched off and no music plays (index -1).
		Phone.canvas.hideNotify();
		assertTrue(GameCanvas.isPaused);
		assertFalse(Game.soundEnabled);
		assertEquals(-1, Phone.canvas.game.soundManager.findPlayingIndex());
		keys(FIRE); // swallowed by the pause
		assertTrue(GameCanvas.isPaused);
		assertEquals(1, screen());
		// OK both ends the pause and turns sound back on, and the music starts again.
		keys(OK);
		assertFalse(GameCanvas.isPaused);
		assertTrue(Game.soundEnabled);
		waitForMusic();
		assertEquals(5, Phone.canvas.game.soundManager.findPlayingIndex());
	}

	@Test
	public void quitPromptEndsTheMidlet() throws Exception {
		keys(BACK, RIGHT); // the prompt freezes the cursor
		assertEquals(0, menu("menuIndex"));
		keys(FIRE);
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for the emulator's current MIDlet to stop being the game.
		while (MIDletBridge.getCurrentMIDlet() instanceof Worms2007 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(Phone.canvas.quitRequested);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Worms2007);
	}
}
