/*
 * Drives the game as a per-tick state machine held in the byte field state. tick runs input
 * handling for the current state, then state transitions, then records the frame time, and then
 * acts on a quit request; render draws whatever the current state shows. The constructor reads and
 * unescapes the application properties. init builds the shared Game, sprites and screens and
 * enters state 16, a sound on/off prompt whose key choice leads to state 0 and loading. pause and
 * resume stop and restore sound and add the paused time to Game.totalPauseMs.
 */
package unnamed;

import Worms2007.Worms2007;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends GameCanvasBase {
	public static String gameSelect;
	public static String gameLinkBrowser;
	public static String gameLinkNameEn;
	public static String gameLinkNameFr;
	public static String gameLinkNameIt;
	public static String gameLinkNameDe;
	public static String gameLinkNameEs;
	public static String gameUrlEn;
	public static String gameUrlFr;
	public static String gameUrlIt;
	public static String gameUrlDe;
	public static String gameUrlEs;
	public static final long[] unlockKeys = new long[] { 0L, 0L, 0L, 0L };
	public boolean quitRequested;
	/**
	 * While paused this holds the start time of the pause in milliseconds; resume replaces it with
	 * the length of the pause.
	 */
	public long pauseStartMs = 0L;
	public Worms2007 midlet;
	public long savedTimestamp;
	public byte state;
	public int screenHeight;
	public int screenWidth;
	public int halfWidth;
	public int halfHeight;
	/**
	 * Fixed-point default and bounds for battle.frameStep, applied in state 13.
	 */
	private static final int defaultStep = FixedPoint.parse("0.09");
	private static final int minStep = FixedPoint.parse("0.04");
	private static final int maxStep = FixedPoint.parse("0.25");
	private SplashScreen splashScreen;
	public MenuScreen menuScreen;
	public Game game;
	private MenuRenderer menuRenderer;
	public ProgressBar progressBar;
	public Battle battle;
	public static boolean isPaused;
	public static boolean soundWasEnabled;
	public static boolean battleReady;
	public static boolean confirmingQuit;

	public GameCanvas(Worms2007 midlet) {
		this.midlet = midlet;
		this.quitRequested = false;
		this.splashScreen = null;
		this.game = null;
		this.menuScreen = null;
		this.menuRenderer = null;
		this.progressBar = null;
		isPaused = false;
		battleReady = false;
		GameCanvasBase.frameInterval = 35L;

		// Any exception while reading the properties ends the app through shutdown, including a
		// malformed escape that unescape cannot parse. game is still null at this point.
		try {
			gameSelect = midlet.getAppProperty("GameSelect");
			gameLinkBrowser = unescape(midlet.getAppProperty("GameLinkBrowser"));
			gameLinkNameEn = unescape(midlet.getAppProperty("GameLinkName-en"));
			gameLinkNameFr = unescape(midlet.getAppProperty("GameLinkName-fr"));
			gameLinkNameIt = unescape(midlet.getAppProperty("GameLinkName-it"));
			gameLinkNameDe = unescape(midlet.getAppProperty("GameLinkName-de"));
			gameLinkNameEs = unescape(midlet.getAppProperty("GameLinkName-es"));
			gameUrlEn = unescape(midlet.getAppProperty("GameUrl-en"));
			gameUrlFr = unescape(midlet.getAppProperty("GameUrl-fr"));
			gameUrlIt = unescape(midlet.getAppProperty("GameUrl-it"));
			gameUrlDe = unescape(midlet.getAppProperty("GameUrl-de"));
			gameUrlEs = unescape(midlet.getAppProperty("GameUrl-es"));
		} catch (Exception ex) {
			this.shutdown();
		}

	}

	// Decodes \\uXXXX escape sequences found in application properties.
	private static String unescape(String input) {
		StringBuffer out = new StringBuffer();
		out.setLength(0);
		// A null property yields an empty string.
		if (input != null) {
			int token = input.indexOf("\\u");
			// i holds the start of the last escape handled; -2 marks that none was found, so the
			// input is then copied whole after the loop.
			int i = -2;

			while (token < input.length() && token >= 0) {
				if (token > 0) {
					// Copies the literal text between the end of the previous escape (i + 6), or
					// the string start, and this escape.
					out.append(input.substring(i >= 0 ? i + 6 : 0, token));
				}

				out.append(hexToChar(input.substring(token + 2, token + 6)));
				i = token;
				token = input.indexOf("\\u", token + 1);
			}

			if (i >= 0) {
				out.append(input.substring(i + 6));
			} else if (i == -2) {
				out.append(input);
			}
		}

		return out.toString();
	}

	private static String hexToChar(String input) {
		// Surrounding spaces are trimmed; a non-hex value throws NumberFormatException.
		return String.valueOf((char) Integer.parseInt(input.trim(), 16));
	}

	/**
	 * Must run after construction and before the first tick. It needs the canvas size from
	 * GameCanvasBase and a non-null gameSelect, and it creates the objects that every later state
	 * uses.
	 */
	public final void init() {
		this.screenHeight = GameCanvasBase.canvasHeight;
		this.screenWidth = GameCanvasBase.canvasWidth;
		this.halfWidth = this.screenWidth >> 1;
		this.halfHeight = this.screenHeight >> 1;
		this.progressBar = new ProgressBar(this);
		this.game = new Game(this, "rpWoRmS2RMS_049");
		Game.soundOnOffSprite = new SpriteSheet(this, this.game,
				"sound_onoff.png");
		Game.soundOnOffSprite.setGrid(2, 1);
		Game.soundNoteSprite = new SpriteSheet(this, this.game,
				"sound_note.png");
		Game.soundNoteSprite.setGrid(1, 1);
		this.splashScreen = new SplashScreen(this, this.game);
		this.menuRenderer = new MenuRenderer(this, this.game);
		if (gameSelect.equals("gmgwo")) {
			Game.variant = 1;
		}

		this.menuScreen = new MenuScreen(this, this.game);
		// State 16 is the sound prompt, which processInput and render handle first.
		this.state = 16;
	}

	private void updateState() {
		this.runStateMachine();
	}

	private void runStateMachine() {
		switch (this.state) {
			// Drops the screen that the finished load stage no longer needs: menuRenderer after
			// stage 1 and splashScreen after stage 2. It then resets the bar to 100 and moves to
			// state 1, where game.update runs on every tick.
			case 0:
				switch (this.game.loadStage) {
					case 0:
					default:
						break;
					case 1:
						this.menuRenderer.update();
						this.menuRenderer = null;
						break;
					case 2:
						this.splashScreen = null;
				}

				this.progressBar.reset(100);
				this.game.transitionStep = 0;
				this.state = 1;
				break;
			case 1:
				this.game.update();
				break;
			case 2:
				// Picks the next screen from loadStage and advances the stage. Stage 0 leads to 6
				// and then 7, stage 1 to 3 and then 4, and stage 2 to 9 and then 10. Any other
				// stage leaves the state unchanged.
				switch (this.game.loadStage) {
					case 0:
						this.state = 6;
						++this.game.loadStage;
						break;
					case 1:
						this.state = 3;
						++this.game.loadStage;
						break;
					case 2:
						this.state = 9;
						++this.game.loadStage;
						break;
					default:
						break;
				}
				break;
			case 4:
			case 5:
			case 7:
			case 8:
			default:
				break;
			case 3:
				this.state = 4;
				break;
			case 6:
				this.state = 7;
				break;
			case 9:
				this.state = 10;
				battleReady = false;
				break;
			case 10:
				// Requests sound 23 on every tick of this state while sound is on and the game is
				// not paused.
				if (Game.soundEnabled && !isPaused) {
					this.game.soundManager.play(23);
				}
				break;
			case 11:
				// Replaces the collision map, stops all sounds, builds a new Battle and loads its
				// fonts before loading continues in state 12.
				this.game.collisionMap = null;
				battleReady = true;
				if (battleReady) {
					this.progressBar.reset(100);
					this.game.collisionMap = new CollisionMap(this, this.game);
					if (Game.soundEnabled) {
						this.game.soundManager.stopAll();
					}

					this.battle = new Battle(this, this.game);
					Battle.loadFonts();
					this.state = 12;
				}
				break;
			case 12:
				// loadStep is called once per tick until it reports completion. Each unfinished
				// step advances the bar by one; the finished load fills the bar and enters state
				// 13.
				if (this.battle.loadStep()) {
					this.progressBar.complete();
					this.state = 13;
				} else {
					this.progressBar.advance(1);
				}
				break;
			case 13:
				// Runs the AI for a computer-controlled current player and the normal tick
				// otherwise, both skipped while paused. Sound requests and the frame step still
				// update while paused.
				if (Game.players[Battle.currentUnit].computerControlled) {
					if (!isPaused) {
						this.battle.updateAi();
					}
				} else if (!isPaused) {
					this.battle.tick();
				}

				if (Game.soundEnabled) {
					this.game.soundManager.requestPlay();
				}

				if (this.battle != null) {
					this.battle.frameStep = defaultStep;
					// A zero frame time keeps defaultStep. Otherwise the step follows the frame
					// time, clamped to [minStep, maxStep].
					if (GameCanvasBase.frameTime != 0L) {
						this.battle.frameStep = FixedPoint.div(
								FixedPoint.fromInt((int) GameCanvasBase.frameTime),
								4096000);
						if (this.battle.frameStep < minStep) {
							this.battle.frameStep = minStep;
						} else if (this.battle.frameStep > maxStep) {
							this.battle.frameStep = maxStep;
						}
					}
				}
				break;
			case 14:
				// In a demo selection the menu is sent to screen 127, and control then returns
				// through state 9 to the menu.
				if (gameSelect.equals("demo")) {
					MenuScreen.setScreen(127);
				}

				this.state = 9;
				break;
			case 15:
				this.menuScreen.resetGame();
				// A party round leads on to the next player or level, or to the final ranking.
				if (Game.partyMode) {
					this.menuScreen.startGame();
				}
				Game.selection = 0;
				this.state = 10;
				break;
		}

	}

	/**
	 * Only states 4, 7, 10, 13 and 16 read input; all other states ignore keys.
	 */
	private void processInput() {
		switch (this.state) {
			case 4:
				this.splashScreen.update();
				break;
			case 5:
			case 6:
			case 8:
			case 9:
			case 12:
			case 14:
			default:
				break;
			case 7:
				this.menuRenderer.handleInput();
				break;
			case 10:
				this.menuScreen.update();
				break;
			case 11:
				break;
			case 13:
				this.battle.onKey(this.translateKeys());
				break;
			case 16:
				// Bit 512 starts with sound on and bit 256 with sound off. Both configure the save
				// data the same way, clear keyPressed and go to state 0. If both bits are set, the
				// later check wins and sound ends up off.
				if ((GameCanvasBase.keyFlags & 512) == 512) {
					GameCanvasBase.saveData.configure(14555, 7, 16384,
							"Worms2007");
					GameCanvasBase.saveData.setKeys(unlockKeys);
					Game.soundEnabled = true;
					GameCanvasBase.keyPressed = 0;
					this.state = 0;
				}

				if ((GameCanvasBase.keyFlags & 256) == 256) {
					GameCanvasBase.saveData.configure(14555, 7, 16384,
							"Worms2007");
					GameCanvasBase.saveData.setKeys(unlockKeys);
					Game.soundEnabled = false;
					GameCanvasBase.keyPressed = 0;
					this.state = 0;
				}
				break;
		}

	}

	// Maps the current key state to a battle action code.
	private int translateKeys() {
		// -99 means no action. Later checks override earlier ones, so among bit tests the last
		// matching bit wins, and an exact keyFlags match beats them all.
		int action = -99;
		// keyPressed == 1 marks a fresh press. Clearing it at the end makes action one-shot, so
		// the next call returns -99 until another press. For keyFlags 528 (512 | 16) the result is
		// 5; for keyFlags 5 no bit test matches and the exact match gives 1.
		if (GameCanvasBase.keyPressed == 1) {
			if ((GameCanvasBase.keyFlags & 512) == 512) {
				action = 11;
			}

			if ((GameCanvasBase.keyFlags & 256) == 256) {
				action = 10;
			}

			if ((GameCanvasBase.keyFlags & 16) == 16) {
				action = 5;
			}

			if ((GameCanvasBase.keyFlags & 32) == 32) {
				action = 13;
			}

			if ((GameCanvasBase.keyFlags & 64) == 64) {
				action = 0;
			}

			if ((GameCanvasBase.keyFlags & 128) == 128) {
				action = 12;
			}

			if (GameCanvasBase.keyFlags == 5) {
				action = 1;
			}

			if (GameCanvasBase.keyFlags == 1) {
				action = 2;
			}

			if (GameCanvasBase.keyFlags == 9) {
				action = 3;
			}

			if (GameCanvasBase.keyFlags == 4) {
				action = 4;
			}

			if (GameCanvasBase.keyFlags == 8) {
				action = 6;
			}

			if (GameCanvasBase.keyFlags == 6) {
				action = 7;
			}

			if (GameCanvasBase.keyFlags == 2) {
				action = 8;
			}

			if (GameCanvasBase.keyFlags == 10) {
				action = 9;
			}

			GameCanvasBase.keyPressed = 0;
		}

		// When inputMode is 0, lastKeyAction is cleared. In that case, for a human player whose
		// active unit has action 1 and whose battle state is not 36, the unit's action becomes 0
		// and its x force becomes 0. In any other mode, lastKeyAction follows the held keys on
		// every call with the same mapping, whatever keyPressed is.
		if (GameCanvasBase.inputMode == 0) {
			Battle.lastKeyAction = -99;
			switch (Game.players[Battle.currentUnit].activeUnit.action) {
				case 1:
					if (!Game.players[Battle.currentUnit].computerControlled
							&& this.battle.state != 36) {
						Game.players[Battle.currentUnit].activeUnit
						.setAction(0);
						Game.players[Battle.currentUnit].activeUnit.body.force.x = 0;
					}
					break;
				default:
					break;
			}
		} else {
			if ((GameCanvasBase.keyFlags & 512) == 512) {
				Battle.lastKeyAction = 11;
			}

			if ((GameCanvasBase.keyFlags & 256) == 256) {
				Battle.lastKeyAction = 10;
			}

			if ((GameCanvasBase.keyFlags & 16) == 16) {
				Battle.lastKeyAction = 5;
			}

			if ((GameCanvasBase.keyFlags & 32) == 32) {
				Battle.lastKeyAction = 13;
			}

			if ((GameCanvasBase.keyFlags & 64) == 64) {
				Battle.lastKeyAction = 0;
			}

			if ((GameCanvasBase.keyFlags & 128) == 128) {
				Battle.lastKeyAction = 12;
			}

			if (GameCanvasBase.keyFlags == 5) {
				Battle.lastKeyAction = 1;
			}

			if (GameCanvasBase.keyFlags == 1) {
				Battle.lastKeyAction = 2;
			}

			if (GameCanvasBase.keyFlags == 9) {
				Battle.lastKeyAction = 3;
			}

			if (GameCanvasBase.keyFlags == 4) {
				Battle.lastKeyAction = 4;
			}

			if (GameCanvasBase.keyFlags == 8) {
				Battle.lastKeyAction = 6;
			}

			if (GameCanvasBase.keyFlags == 6) {
				Battle.lastKeyAction = 7;
			}

			if (GameCanvasBase.keyFlags == 2) {
				Battle.lastKeyAction = 8;
			}

			if (GameCanvasBase.keyFlags == 10) {
				Battle.lastKeyAction = 9;
			}
		}

		return action;
	}

	/**
	 * Blocks the caller for about 500 ms after requesting garbage collection twice; any
	 * interruption is swallowed.
	 */
	private static void gcAndWait() {
		try {
			System.gc();
			System.gc();
			Thread.sleep(500L);
		} catch (Exception ignored) {
		}

	}

	public final synchronized void yieldIfRunning() {
		if (super.gameThread != null) {
			Thread.yield();
		}

	}

	/**
	 * Does nothing if already paused. soundWasEnabled records the sound setting. Sound is turned
	 * off only if it was on, and the playing index is saved before stopping so that resume can
	 * restart it.
	 */
	public final void pause() {
		if (!isPaused) {
			soundWasEnabled = Game.soundEnabled;
			if (soundWasEnabled) {
				Game.soundEnabled = false;
				this.game.soundManager.currentIndex = this.game.soundManager.findPlayingIndex();
				this.game.soundManager.stopAll();
				gcAndWait();
			}

			isPaused = true;
			confirmingQuit = false;
			this.pauseStartMs = System.currentTimeMillis();
		}

	}

	/**
	 * Example: paused at 10000 ms and resumed at 12500 ms adds 2500 to Game.totalPauseMs. Sound
	 * comes back only if it was on before the pause and is still off; sound 23 restarts only when
	 * the saved index is 5.
	 */
	public final void resume() {
		if (isPaused) {
			isPaused = false;
			this.pauseStartMs = System.currentTimeMillis() - this.pauseStartMs;
			Game.totalPauseMs += this.pauseStartMs;
			confirmingQuit = false;
			if (!Game.soundEnabled && soundWasEnabled) {
				Game.soundEnabled = true;
				if (this.game.soundManager.currentIndex == 5) {
					this.game.soundManager.play(23);
				}
			}
		}

	}

	/**
	 * Enters the paused state by calling pause.
	 */
	public final void refresh() {
		this.pause();
	}

	/**
	 * The null checks matter because the constructor can call this before init has created game.
	 */
	public final void shutdown() {
		if (this.game != null && this.game.soundManager != null) {
			this.game.soundManager.stopAll();
		}

		this.midlet.quitApp();
	}

	public final void render(Graphics g) {
		switch (this.state) {
			case 1:
				this.progressBar.paint(g);
				break;
			case 4:
				this.splashScreen.paint(g);
				break;
			case 5:
			case 6:
			case 8:
			case 9:
			case 14:
			default:
				break;
			case 7:
				this.menuRenderer.paint(g);
				break;
			case 10:
				this.menuScreen.paint(g);
				break;
			case 11:
				break;
			case 12:
				this.progressBar.paint(g);
				break;
			case 13:
				this.battle.render(g);
				break;
			case 16:
				// Draws a vertical gradient one row at a time. Rows run from 0 to screenHeight and
				// each is filled at y - 1, so row 0 falls above the screen and the last visible
				// row is screenHeight - 1.
				int[] topColor = new int[] { 253, 92, 30 };
				int[] bottomColor = new int[] { 227, 183, 101 };
				int[] backgroundColor = null;

				for (int backgroundHeight = 0; backgroundHeight <= this.screenHeight; ++backgroundHeight) {
					backgroundColor = ProgressBar.interpolate(topColor,
							bottomColor, this.screenHeight,
							backgroundHeight);
					g.setColor(backgroundColor[0], backgroundColor[1],
							backgroundColor[2]);
					g.fillRect(0, backgroundHeight - 1, this.screenWidth, 1);
				}

				// Centres the logo horizontally 20 px from the top and places the note sprite near
				// the middle. Sound sprite cells 1 and 0 go in the bottom-left and bottom-right
				// corners, 5 px in from the side and 30 px up from the bottom.
				g.drawImage(
						Game.logoImage,
						(this.screenWidth >> 1)
						- (Game.logoImage.getWidth() >> 1), 20, 0);
				Game.soundNoteSprite.paintClipped(g, 0, (this.screenWidth >> 1) - 10,
						(this.screenHeight >> 1) - 8);
				Game.soundOnOffSprite.paintClipped(g, 1, 5, this.screenHeight - 30);
				Game.soundOnOffSprite.paintClipped(
						g,
						0,
						this.screenWidth
						- (Game.soundOnOffSprite.cellWidth + 5),
						this.screenHeight - 30);
		}

	}

	public final void tick() {
		this.processInput();
		this.updateState();
		this.saveTimestamp();
		// The quit check comes after input and state updates, so the frame's work finishes first.
		// It then silences sound, frees menu memory if a menu exists, and destroys the MIDlet.
		if (this.quitRequested) {
			Game.soundEnabled = false;
			this.game.soundManager.stopAll();
			if (this.menuScreen != null) {
				MenuScreen.collectGarbage();
			}

			this.midlet.destroyApp(false);
		}

	}

	private void saveTimestamp() {
		this.savedTimestamp = GameCanvasBase.frameTime;
	}
}
