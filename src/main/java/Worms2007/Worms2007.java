/*
 * MIDlet entry point that creates, initialises, shows and starts one GameCanvas on the first
 * startApp, forwards pause requests to it, and tears the app down on destroy or quit.
 */
package Worms2007;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Worms2007 extends MIDlet {
	private Worms2007 midlet;
	private GameCanvas gameCanvas;

	public Worms2007() {
		gameCanvas = null;
		midlet = this;
	}

	public final void startApp() {
		// startApp can run again after a pause; the null check keeps the existing canvas and its
		// state instead of building a second one.
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas(this.midlet);
			gameCanvas.setMidlet(this.midlet);
			gameCanvas.init();
			Display.getDisplay(this).setCurrent(gameCanvas);
			Display.getDisplay(this).numColors();
			gameCanvas.start();
		}
	}

	public final void destroyApp(boolean unconditional) {
		gameCanvas = null;
		System.gc();
		notifyDestroyed();
	}

	public final void pauseApp() {
		gameCanvas.yieldIfRunning();
	}

	public final void quitApp() {
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
		midlet = null;
	}
}
