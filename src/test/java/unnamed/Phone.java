/*
 * Runs MicroEmulator's headless launcher on a daemon thread, with an in-memory record store and
 * classes from the test classpath. It keeps the MIDlet's GameCanvas in a static field that every
 * test helper uses. Input goes straight to the canvas's key methods, and progress is read by
 * polling canvas.state, since the game runs on its own threads.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet from a JAD in MicroEmulator without a display, and presses its keys. */
final class Phone {
	static GameCanvas canvas;

	static GameCanvas start(final String jad) throws Exception {
		// A daemon thread lets the JVM exit when the tests finish, even if the emulator never
		// returns; with the memory store, saves last only for this JVM.
		Thread emulator = new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Worms2007.Worms2007", "--propertiesjad", jad });
			}
		};
		emulator.setDaemon(true);
		emulator.start();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			// Returns once the current display is a GameCanvas, failing after 20 s.
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
				canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
				return canvas;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not show its canvas");
	}

	static void press(int keyCode) throws InterruptedException {
		// The key methods are called on the test thread; 120 ms after each edge gives the game
		// loop time to see both the press and the release.
		canvas.keyPressed(keyCode);
		Thread.sleep(120);
		canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/**
	 * Starts the MIDlet, answers the sound question with soundKey (-7 on, -6 off), picks the
	 * language that many places down the list, skips the splashes and waits for the main menu.
	 */
	static void toMainMenu(String jad, int soundKey, int language) throws Exception {
		start(jad);
		// State 16 is the sound question, 7 the language list, 4 the splashes and 10 the main
		// menu.
		waitFor(16, 5000);
		press(soundKey);
		waitFor(7, 10000);
		// The pause keeps the sound key from also counting on the language list.
		Thread.sleep(300);
		for (int i = 0; i < language; i++) {
			press(-2);
		}
		press(-5);
		waitFor(4, 15000);
		// Three FIRE presses skip the splashes.
		for (int i = 0; i < 3; i++) {
			press(-5);
			Thread.sleep(200);
		}
		waitFor(10, 15000);
	}

	/** Waits until the canvas reaches the state, failing after timeoutMs. */
	static void waitFor(int state, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// Unlike waitBattle, this throws AssertionError itself; a state passed between two 20 ms
		// polls goes unseen.
		while (canvas.state != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("canvas state " + canvas.state + ", expected " + state);
			}
			Thread.sleep(20);
		}
	}
}
