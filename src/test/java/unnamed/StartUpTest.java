/*
 * Starts the full flavour and walks each start-up step by raw key codes, checking the sound
 * choice, the language cursor, the French texts loaded and the canvas states up to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
	@Test
	public void soundChoiceLanguageAndSplashesLeadToTheMainMenu() throws Exception {
		Phone.start("jad/full.jad");
		Phone.waitFor(16, 5000);
		Phone.press(-7);
		assertTrue(Game.soundEnabled);
		Phone.waitFor(7, 10000);
		// The press that chose sound must not also pick a language.
		Thread.sleep(300);
		assertEquals(7, Phone.canvas.state);
		Phone.press(-2);
		// One DOWN moves the language cursor to entry 1.
		assertEquals(1, Game.menuSelection);
		Phone.press(-5);
		Phone.waitFor(4, 15000);
		// The second language is French: its texts and its promo link channel follow.
		assertEquals(1, Game.channel);
		// The French set must have 126 texts, with entry 9 being the word for play.
		assertEquals(126, Game.texts.length);
		assertEquals("Jouer", Game.texts[9]);
		for (int i = 0; i < 3; i++) {
			Phone.press(-5);
			Thread.sleep(200);
		}
		Phone.waitFor(10, 15000);
	}
}
