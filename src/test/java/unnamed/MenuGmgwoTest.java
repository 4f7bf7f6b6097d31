/*
 * Starts the gmgwo flavour and checks it sets Game.variant to 1. It then flips
 * GameCanvas.gameLinkBrowser between the strings FALSE and TRUE before choosing the promo cell
 * left of the first entry. With FALSE the cell opens screen 126, which FIRE leaves. With TRUE the
 * MIDlet ends after exactly one link request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuPlayTest.FIRE;
import static unnamed.MenuPlayTest.LEFT;
import static unnamed.MenuPlayTest.keys;
import static unnamed.MenuPlayTest.screen;

import org.junit.Test;

/** The gmgwo flavour's promo cell: its own screen while links are off, otherwise the link. */
public class MenuGmgwoTest {
	@Test
	public void promoCellShowsItsScreenWithoutLinksAndOpensTheLinkWithThem() throws Exception {
		MenuPlayTest.toMainMenu("jad/gmgwo.jad", 0);
		MenuDemoTest.listenForLinks();
		assertEquals(1, Game.variant);
		GameCanvas.gameLinkBrowser = "FALSE";
		keys(LEFT, FIRE);
		assertEquals(126, screen());
		keys(FIRE);
		assertEquals(1, screen());
		GameCanvas.gameLinkBrowser = "TRUE";
		keys(LEFT, FIRE);
		MenuDemoTest.waitForTheEnd();
		assertEquals(1, MenuDemoTest.links.size());
		assertEquals("http://localhost:8080/en", MenuDemoTest.links.elementAt(0));
	}
}
