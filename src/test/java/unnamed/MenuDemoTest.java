/*
 * Runs the demo JAD in the second language, one down the list, and records every link request the
 * emulator reports. It walks the main menu into entries the demo locks and checks that each leaves
 * the menu on its list screen. It then plays a quick battle whose end leads to the upsell screen.
 * Confirming there must end the MIDlet after the chosen language's link is requested.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuPlayTest.BACK;
import static unnamed.MenuPlayTest.DOWN;
import static unnamed.MenuPlayTest.FIRE;
import static unnamed.MenuPlayTest.RIGHT;
import static unnamed.MenuPlayTest.keys;
import static unnamed.MenuPlayTest.screen;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import Worms2007.Worms2007;

/** The demo flavour: locked entries, and the upsell screen after a battle that opens the link and quits. */
public class MenuDemoTest {
	/** What the emulator was asked to open; it reports each link request as a message. */
	static final Vector links = new Vector();

	/**
	 * Keeps the text from the link scheme onward, so whatever wording the emulator puts around the
	 * link does not matter.
	 */
	static void listenForLinks() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				if (text.indexOf("http://") >= 0) {
					links.addElement(text.substring(text.indexOf("http://")));
				}
			}
		});
	}

	/** Waits until the MIDlet has ended and the emulator shows its launcher instead. */
	static void waitForTheEnd() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Waits until both the MIDlet is gone and a link is recorded, since the two may arrive in
		// either order; only the exit is asserted here, and the caller checks the link.
		while ((MIDletBridge.getCurrentMIDlet() instanceof Worms2007 || links.isEmpty()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Worms2007);
	}

	@Test
	public void lockedEntriesStayLockedAndTheUpsellOpensTheChosenLanguagesLink() throws Exception {
		MenuPlayTest.toMainMenu("jad/demo.jad", 1);
		listenForLinks();
		keys(FIRE, RIGHT, FIRE, RIGHT, FIRE, RIGHT, FIRE); // challenge, missions, campaign
		assertEquals(2, screen());
		keys(BACK, RIGHT, FIRE, FIRE, RIGHT, FIRE); // custom battle, party
		assertEquals(3, screen());
		keys(BACK, RIGHT, RIGHT, FIRE, FIRE, DOWN, FIRE); // names, weapon settings
		assertEquals(5, screen());
		keys(DOWN, FIRE); // the sound switch still works
		assertFalse(Game.soundEnabled);
		keys(FIRE, BACK, FIRE, FIRE);
		// State 14 is the result screen's; in the demo it leads to the upsell screen, 127.
		MenuPlayTest.battleThenBack(14);
		assertEquals(127, screen());
		// No link may be requested before the upsell is confirmed.
		assertTrue(links.isEmpty());
		keys(FIRE);
		waitForTheEnd();
		assertEquals("http://localhost:8080/fr", links.elementAt(0));
	}
}
