/*
 * Runs the game loop and turns MIDP key events into shared static input state. start launches a
 * thread whose run calls tick, then repaint and serviceRepaints, so that paint, and through it
 * render, finishes before the frame's sleep. Subclasses supply tick, render and refresh. Key
 * callbacks on the event thread write keyFlags, keyPressed, inputMode and KeyState.lastKey for the
 * subclass code to read. The size statics are read after full-screen mode is on and are kept
 * current by sizeChanged.
 */
package unnamed;

import Worms2007.Worms2007;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas with its own loop thread. The thread calls tick and repaints every
 * frameInterval ms; key presses fill the static key mask that the screens read.
 */
public abstract class GameCanvasBase extends Canvas implements Runnable {
	public static int canvasWidth;
	public static int canvasHeight;
	/** Target milliseconds per frame. */
	public static long frameInterval = 35L;
	/** Measured milliseconds of the last frame. */
	public static long frameTime;
	/**
	 * Key mask: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 '*', 0x40 '0', 0x80 '#',
	 * 0x100 left soft key, 0x200 right soft key. The digits 1-9 set the direction bits of their
	 * place on the keypad.
	 */
	public static int keyFlags;
	/** 1 after a key press; each consumer sets it back to 0. */
	public static int keyPressed;
	/** Non-zero while a key is held. */
	public static int inputMode;
	public static SaveData saveData = new SaveData();
	protected Thread gameThread;
	protected Worms2007 owner;

	protected GameCanvasBase() {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}

	public final void setMidlet(Worms2007 midlet) {
		this.owner = midlet;
	}

	public final void start() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (gameThread != null) {
			long now = System.currentTimeMillis();
			// frameTime runs from the start of the previous pass to this one, so it includes the
			// previous sleep.
			frameTime = now - last;
			last = now;
			tick();
			repaint();
			serviceRepaints();
			// Example: with frameInterval 35 and a tick plus paint of 20 ms, rest is 15; a 50 ms
			// frame gives -15, and the sleep is held at 1 ms.
			long rest = frameInterval - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(rest > 1L ? rest : 1L);
			} catch (InterruptedException ex) {
			}
		}
	}

	protected void paint(Graphics g) {
		render(g);
	}

	public abstract void render(Graphics g);

	public abstract void tick();

	public abstract void refresh();

	protected void sizeChanged(int w, int h) {
		canvasWidth = w;
		canvasHeight = h;
	}

	protected void hideNotify() {
		refresh();
	}

	protected void keyPressed(int keyCode) {
		KeyState.lastKey = keyCode;
		keyFlags = translate(keyCode);
		keyPressed = 1;
		inputMode = 1;
	}

	protected void keyRepeated(int keyCode) {
		// A repeat updates the direction but leaves keyPressed alone, so it does not count as a
		// new press.
		keyFlags = translate(keyCode);
		inputMode = 1;
	}

	protected void keyReleased(int keyCode) {
		inputMode = 0;
	}

	private int translate(int keyCode) {
		switch (keyCode) {
			// Diagonal digits combine two direction bits: 7 returns 6, which is down 2 plus left
			// 4.
			case KEY_NUM1: return 5;
			case KEY_NUM2: return 1;
			case KEY_NUM3: return 9;
			case KEY_NUM4: return 4;
			case KEY_NUM5: return 0x10;
			case KEY_NUM6: return 8;
			case KEY_NUM7: return 6;
			case KEY_NUM8: return 2;
			case KEY_NUM9: return 10;
			case KEY_STAR: return 0x20;
			case KEY_NUM0: return 0x40;
			case KEY_POUND: return 0x80;
			case -6: return 0x100;
			case -7: return 0x200;
		}
		int action = 0;
		// getGameAction can throw for a code it does not know; action then stays 0 and the key
		// maps to 0.
		try {
			action = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		switch (action) {
			case UP: return 1;
			case DOWN: return 2;
			case LEFT: return 4;
			case RIGHT: return 8;
			case FIRE: return 0x10;
		}
		return 0;
	}
}
