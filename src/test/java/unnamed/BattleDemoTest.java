/*
 * Starts a demo battle with the match clock at 1681 and checks that a move brings it to 1680 or
 * below. It then fires and expects the menu's screenState to be 127.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleTurnTest.*;

import org.junit.Test;

/** The demo flavour ends a battle after two minutes of play and shows its upsell screen. */
public class BattleDemoTest {
	@Test
	public void aDemoBattleEndsOnceTwoMinutesOfTheMatchClockHaveRun() throws Exception {
		toMenu("jad/demo.jad");
		battle(FIRE, FIRE);
		flat(new Runnable() {
			public void run() {
				Battle.turnSeconds = 1681;
			}
		}, 300, 40, 80, 120, 400, 700, 660, 620);
		Phone.press(UP);
		Thread.sleep(1500);
		assertTrue(Battle.turnSeconds <= 1680);
		Phone.press(FIRE);
		Phone.waitFor(10, 15000);
		// screenState is private and static, so it is read through reflection with a null target.
		java.lang.reflect.Field screen = MenuScreen.class.getDeclaredField("screenState");
		screen.setAccessible(true);
		assertEquals(127, screen.getInt(null));
	}
}
