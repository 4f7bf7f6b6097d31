/*
 * Runs the game's front-end menus. paint(Graphics) draws whichever screen the static screenState
 * selects, and update() handles at most one pending key press per call, moving cursors, changing
 * settings in Game's static fields and switching screenState. Most cursor state is static, so
 * every instance shares it; resetGame() puts it back to its start values and runs on most returns
 * to an earlier screen. Play is launched by setting gameScreen.state to 11, after the mode flags
 * and the four player slots (Game.slotType, slotTeam, slotUnits) are filled. paint also advances
 * the blink timer and the drifting background sprites, so both move only while frames are painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The cursor and scroll fields below are static and are set by the constructor or by resetGame(),
 * so building a second MenuScreen also resets the menu state the first one sees.
 */
public final class MenuScreen {

	/**
	 * Canvas that supplies the screen size, halfWidth/halfHeight and frameTime used for layout and
	 * animation; setting its state field to 11 starts play.
	 */
	private GameCanvas gameScreen;

	/**
	 * Game instance used for random numbers, player names, key hints, sounds and saving; the data
	 * shared with play lives in Game's static fields.
	 */
	private Game game;

	/**
	 * Quit prompt flag on the main menu. Back toggles it; while it is true the arrows do nothing,
	 * the caption shows Game.texts[125] and fire or confirm sets gameScreen.quitRequested.
	 */
	private static boolean expanded;

	/**
	 * Main menu cursor: 0 to 4 with the five-icon layout, or 0 to 5 when Game.promoImage is
	 * loaded, where 5 is the promo cell that opens the link.
	 */
	private static byte menuIndex;

	/**
	 * Cursor on screen 2, a 2 by 2 grid of values 0 to 3. Up and down add or subtract 2, and left
	 * and right wrap through all four.
	 */
	private static byte optionIndex;

	/**
	 * Cursor on screen 3: 0 opens the custom setup (screen 4), 1 the party setup (screen 19).
	 */
	private static byte modeIndex;

	/**
	 * Icon positions for the five-icon main menu: entries 0 to 3 form a 2 by 2 grid and entry 4
	 * sits alone between the columns on a third row. Screens 2 and 3 reuse entries 0 to 3, moved
	 * down 10 and 30 pixels.
	 */
	private final static int[] xPositions = {
		20, 96, 20, 96, 58
	};

	private final static int[] yPositions = {
		64, 64, 104, 104, 144
	};

	/**
	 * Six-cell layout used only when Game.promoImage is loaded: three rows of two, where cell 5
	 * holds the promo image instead of an icon.
	 */
	private final static int[] xPositions2 = {
		20, 96, 20, 96, 20, 96
	};

	private final static int[] yPositions2 = {
		64, 64, 104, 104, 144, 144
	};

	/**
	 * Row on settings screen 5, 0 to 2 (names, item settings, sound). Rows are 40 pixels apart
	 * from y 40, and the row also selects the help text Game.texts[20 + settingsRow].
	 */
	private static int settingsRow;

	/**
	 * Positions shared by screens 6, 7, 9 and 127, read together with rowY at the same index: 0 is
	 * the name label, 1 the name box and 2 the description box.
	 */
	private final static int[] columnX = {
		10, 85, 9, 11, 88
	};

	private final static int[] rowY = {
		55, 51, 81, 167, 161
	};

	/**
	 * Name field focused on screen 10: 0 is the top field at y 48, and 1 to 4 are the fields at 76
	 * + (nameRow - 1) * 28.
	 */
	private static int nameRow;

	/**
	 * True while up and down change one character of nameBuffers[nameRow] instead of moving
	 * between fields; fire toggles it.
	 */
	private static boolean editing;

	/**
	 * Character column being edited, 0 to 7; it is clamped at both ends rather than wrapped.
	 */
	private static int columnIndex;

	/**
	 * Focus on custom setup screen 4: 0 to 3 are the slot name boxes, 8 to 11 the team colour
	 * boxes, 12 to 15 the unit count boxes, 17 the map option box, and 18 to 21 the turn time,
	 * match time, energy and backdrop boxes. While selectMode is on, the same value is used as a
	 * slot index.
	 */
	private static byte focusIndex;

	/**
	 * Row on party setup screen 19: 0 to 4 toggle party levels 1 to 5 in Game.partyLevelMask, and
	 * 5 is the player count box.
	 */
	private static byte toggleIndex;

	/**
	 * On screen 4, switches up and down from moving the focus to cycling Game.slotType of the
	 * focused row. Fire on a slot row toggles it, and back clears it.
	 */
	private static boolean selectMode;

	/**
	 * Bit set of slot types already taken, so cycleSlotUp and cycleSlotDown skip a type another
	 * row holds. Their own updates never set bit 9, the empty slot, so it stays reachable.
	 * resetGame and resetSelection seed the set from slot 0's type only.
	 */
	private static int selectedMask;

	/**
	 * Focus moves for screen 4: one row per focusIndex, giving the target for up, down, left and
	 * right in that order. From focus 0, up goes to 18, down to 1, left to 12 and right to 8.
	 * Starting from 0 or 1, the table reaches only 1 to 3, 8 to 15 and 17 to 21; no entry is 0 or
	 * 16.
	 */
	private final static byte[][] focusTable = {
		{
			18, 1, 12, 8
		}
		, {
			1, 2, 13, 9
		}
		, {
			1, 3, 14, 10
		}
		, {
			2, 18, 15, 11
		}
		, {
			20, 5, 1, 8
		}
		, {
			4, 6, 1, 9
		}
		, {
			5, 7, 2, 10
		}
		, {
			6, 17, 3, 11
		}
		, {
			20, 9, 1, 12
		}
		, {
			8, 10, 1, 13
		}
		, {
			9, 11, 2, 14
		}
		, {
			10, 17, 3, 15
		}
		, {
			21, 13, 8, 1
		}
		, {
			12, 14, 9, 1
		}
		, {
			13, 15, 10, 2
		}
		, {
			14, 17, 11, 3
		}
		, {
			3, 18, 17, 17
		}
		, {
			15, 21, 17, 17
		}
		, {
			3, 1, 21, 19
		}
		, {
			3, 1, 18, 20
		}
		, {
			17, 8, 19, 21
		}
		, {
			17, 12, 20, 18
		}
	};

	/**
	 * Screen being drawn and handled. Both paint and update have a case for 0 to 21, 126 and 127.
	 * setScreen lets other code set it directly, and a value without a case shows only the
	 * background and ignores keys.
	 */
	private static int screenState;

	/**
	 * Blink phase flipped every 100 ms by updateBlink. Highlights and cursors are drawn only while
	 * it is true, and paint forces it false while paused.
	 */
	private static boolean cursorVisible;

	/**
	 * Flips together with cursorVisible. On screen 10 it picks white or yellow for the character
	 * cursor, so the edit cursor changes colour instead of vanishing.
	 */
	private static boolean altBlink;

	/**
	 * Five fixed-width, eight-character copies of game.playerNames, edited on screen 10. They are
	 * filled when settings row 0 is confirmed, and screen 10 reads all eight characters of each,
	 * so they must be filled before that screen is shown.
	 */
	public String[] nameBuffers;

	/** Menu entities {x, y, speedX} for background animation */
	private int[][] entities;

	/** Frame counter for entity movement timing */
	private int frameCounter;

	/**
	 * Rows of the item settings screens 11, 14 and 15, each {icon x offset, icon y offset, value}.
	 * loadSlotData fills rows 0 to 11 and marks rows 12 to 17 with -2 so that drawSlotMenu skips
	 * them.
	 */
	private static int[][] slotData;

	/**
	 * Cursor on the item settings screens, wrapping 0 to 12. 0 is the page header, where left and
	 * right change page; n selects slotData row n - 1.
	 */
	private static int slotCursor;

	/**
	 * Help page on screen 18, 0 to 3, wrapping with left and right.
	 */
	private static int listIndex;

	/**
	 * First help line shown. update only keeps it from going below 0; paint pulls it back when the
	 * 14-line window would pass the text's end.
	 */
	private static int scrollOffset;

	/**
	 * First credits line shown, limited the same way as scrollOffset.
	 */
	private static int scrollPos;

	/**
	 * Time in milliseconds of the last blink flip. resetGame sets it to now, so the blink restarts
	 * on each reset.
	 */
	public long lastTime;

	/**
	 * resetGame runs first and already reads Game.slotType[0] and the unlock masks, so those must
	 * be ready when the menu is built. It also calls Game.resetLevel() and loadSlotLayout() if
	 * Game.campaignMode is already set.
	 */
	public MenuScreen(GameCanvas gs, Game g) {
		gameScreen = gs;
		game = g;
		resetGame();
		screenState = 0;
		// initDefaults runs after resetGame, so every mode starts at level 1 even when higher
		// levels are unlocked, until the next resetGame or resetSelection picks the highest
		// unlocked one.
		initDefaults();
		cursorVisible = true;
		// These entries stay null until settings row 0 fills them.
		nameBuffers = new String[5];
		entities = new int[5][3];
		// Each background sprite starts at x from randomRange(0, screenWidth + 10) and y from
		// randomRange(0, screenHeight - 20). Its horizontal speed comes from randomRange(1, 2),
		// and a second randomRange(0, 1) draw picks the sign.
		for (int i = 0; i < entities.length; i++) {
			entities[i][0] = g.randomRange(0, gameScreen.screenWidth + 10);
			entities[i][1] = g.randomRange(0, gameScreen.screenHeight - 20);
			if (g.randomRange(0, 1) == 1) {
				entities[i][2] = g.randomRange(1, 2);
			} else {
				entities[i][2] = -g.randomRange(1, 2);
			}
		}
		frameCounter = 0;
		// 18 rows because drawSlotMenu's two columns read rows 0 to 16; loadSlotData fills them
		// when a settings page opens.
		slotData = new int[18][3];
		slotCursor = 0;
		listIndex = 0;
		scrollOffset = 0;
		scrollPos = 0;
	}

	/**
	 * Java binds subtraction tighter than shift, so 1 << 1 - 1 is 1 << 0, the bit for level 1. The
	 * unlock masks are ORed, so earlier unlocks survive. The party masks are replaced: level mask
	 * 1 selects only party level 1, and player mask 3 selects players 1 and 2.
	 */
	private void initDefaults() {
		Game.challengeLevel = 1;
		Game.challengeUnlocked |= (1 << 1 - 1);

		Game.missionLevel = 1;
		Game.missionUnlocked |= (1 << 1 - 1);

		Game.campaignLevel = 1;
		Game.campaignUnlocked |= (1 << 1 - 1);

		Game.partyLevel = 1;
		Game.partyLevelMask = 0;
		Game.partyLevelMask |= (1 << 1 - 1);
		Game.partyPlayerMask = 0;
		Game.partyPlayerMask |= (1 << 1 - 1);
		Game.partyPlayerMask |= (1 << 2 - 1);

		// Arrays sized for the two players in the default player mask. Screen 19 replaces them
		// with one entry per selected player when a party starts.
		Game.playerTimes = new int[2];
		Game.playerScores = new byte[2];
		Game.partyRound = 0;
	}

	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Draws one frame of the current screen. updateBlink runs first, so the blink state is the
	 * same for the whole frame. The body sits inside a catch-all try, so an exception stops
	 * drawing the rest of that frame and is otherwise ignored.
	 */
	public final void paint(Graphics g) {
		int sw = gameScreen.screenWidth;
		int sh = gameScreen.screenHeight;
		String str = new String();
		updateBlink();
		try {
		g.setColor(92, 81, 186);
		g.fillRect(0, 0, sw, sh);
		// While paused, highlights are hidden for this frame, and drawMessage covers the screen
		// after the switch.
		if (GameCanvas.isPaused) {
			cursorVisible = false;
			altBlink = false;
		}
		switch (screenState) {
			case 0:
			case 1:
				// Painting screens 0 to 3 clears all four mode flags, so a mode stays set only
				// once one of its own screens is reached.
				Game.challengeMode = false;
				Game.missionMode = false;
				Game.campaignMode = false;
				Game.partyMode = false;

				drawEntities(g);

				g.drawImage(Game.logoImage, 5, 3, Graphics.TOP | Graphics.LEFT);
				// Builds whose gameSelect is "demo" show Game.texts[4] centred under the logo.
				if (GameCanvas.gameSelect.equals("demo")) {
					String s = Game.texts[4];
					Game.titleFont.drawText(g, s, (sw >> 1) - (Game.titleFont.measureText(s) >> 1), Game.logoImage.getHeight() - 2);
				}
				// The five menu icons use the six-cell layout when a promo image exists and the
				// five-icon layout otherwise. In the five-icon layout, demo builds also overlay a
				// lock on icon 1.
				for (int i = 0; i < 5; i++) {
					if (Game.promoImage != null) {
						Game.menuIcons.paintClipped(g, i, xPositions2[i], yPositions2[i]);
					} else {
						Game.menuIcons.paintClipped(g, i, xPositions[i], yPositions[i]);
						if (GameCanvas.gameSelect.equals("demo")) {
							if (i == 1) {
								Game.menuLock.paintClipped(g, i, xPositions[i], yPositions[i]);
							}
						}
					}

				}

				if (Game.promoImage != null) {
					g.drawImage(Game.promoImage, xPositions2[5], yPositions2[5], Graphics.TOP | Graphics.LEFT);
				}

				// The cursor frame is drawn 4 pixels up and left of the cell so that it surrounds
				// the icon.
				if (cursorVisible) {
					if (Game.promoImage != null) {
						Game.menuCursor.paintClipped(g, 0, xPositions2[menuIndex] - 4, yPositions2[menuIndex] - 4);
					} else {
						Game.menuCursor.paintClipped(g, 0, xPositions[menuIndex] - 4, yPositions[menuIndex] - 4);
					}
				}

				// The caption is the quit prompt when expanded, else Game.texts[9 + menuIndex];
				// index 2 shows Game.texts[11], the same title as the settings screen it opens.
				// The promo cell shows the link name picked by Game.channel, with gameLinkNameEn
				// for channels outside 0 to 4.
				if (expanded) {
					str = Game.texts[125];
				} else {
					if (menuIndex < 5) {
						str = Game.texts[9 + menuIndex];
					} else {
						switch (Game.channel) {
							case 0:
								str = GameCanvas.gameLinkNameEn;
								break;

							case 1:
								str = GameCanvas.gameLinkNameFr;
								break;

							case 2:
								str = GameCanvas.gameLinkNameIt;
								break;

							case 3:
								str = GameCanvas.gameLinkNameDe;
								break;

							case 4:
								str = GameCanvas.gameLinkNameEs;
								break;

							default:
								str = GameCanvas.gameLinkNameEn;
								break;
						}
					}
				}
				String s = str;
				// Centred text: x is half the screen width minus half the measured width. With a
				// 176-pixel screen and 60-pixel text, that is 88 - 30 = 58.
				Game.titleFont.drawText(g, s, (sw >> 1) - (Game.titleFont.measureText(s) >> 1), 188);
				game.drawBackKey(g);
				game.drawConfirmKey(g);
				break;
			case 2:
				Game.challengeMode = false;
				Game.missionMode = false;
				Game.campaignMode = false;
				Game.partyMode = false;

				drawEntities(g);

				g.drawImage(Game.logoImage, 5, 3, Graphics.TOP | Graphics.LEFT);
				// Screen 2's four icons in grid order 0 to 3, moved down 10 pixels. Demo builds
				// lock entries 1 to 3, and update ignores those choices there.
				Game.menuIcons.paintClipped(g, 6, xPositions[0], yPositions[0] + 10);
				Game.menuIcons.paintClipped(g, 5, xPositions[1], yPositions[1] + 10);
				Game.menuIcons.paintClipped(g, 8, xPositions[2], yPositions[2] + 10);
				Game.menuIcons.paintClipped(g, 7, xPositions[3], yPositions[3] + 10);
				if (GameCanvas.gameSelect.equals("demo")) {
					Game.menuLock.paintClipped(g, 0, xPositions[1], yPositions[1] + 10);
					Game.menuLock.paintClipped(g, 0, xPositions[2], yPositions[2] + 10);
					Game.menuLock.paintClipped(g, 0, xPositions[3], yPositions[3] + 10);
				}

				if (cursorVisible) {
					Game.menuCursor.paintClipped(g, 0, xPositions[optionIndex] - 4, yPositions[optionIndex] + 10 - 4);
				}

				// Each caption matches the title of the screen that choice opens: 1 opens screen 7
				// (Game.texts[17]), 2 opens screen 6 (texts[15]) and 3 opens screen 8 (texts[16]).
				switch (optionIndex) {
					case 0:
						str = Game.texts[14];
						break;

					case 1:
						str = Game.texts[17];
						break;

					case 2:
						str = Game.texts[15];
						break;

					case 3:
						str = Game.texts[16];
						break;

					case 4:
						break;
				}
				Game.titleFont.drawText(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), 188);
				game.drawBackKey(g);
				game.drawConfirmKey(g);
				break;
			case 3:
				Game.challengeMode = false;
				Game.missionMode = false;
				Game.campaignMode = false;
				Game.partyMode = false;

				drawEntities(g);

				g.drawImage(Game.logoImage, 5, 3, Graphics.TOP | Graphics.LEFT);
				// Screen 3 has two icons moved down 30 pixels. Demo builds lock both, and update
				// ignores fire and confirm there.
				Game.menuIcons.paintClipped(g, 9, xPositions[0], yPositions[0] + 30);
				Game.menuIcons.paintClipped(g, 10, xPositions[1], yPositions[1] + 30);
				if (GameCanvas.gameSelect.equals("demo")) {
					Game.menuLock.paintClipped(g, 0, xPositions[0], yPositions[0] + 30);
					Game.menuLock.paintClipped(g, 0, xPositions[1], yPositions[1] + 30);
				}

				if (cursorVisible) {
					Game.menuCursor.paintClipped(g, 0, xPositions[modeIndex] - 4, yPositions[modeIndex] + 30 - 4);
				}

				switch (modeIndex) {
					case 0:
						str = Game.texts[18];
						break;

					case 1:
						str = Game.texts[19];
						break;
				}
				Game.titleFont.drawText(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), 188);
				game.drawBackKey(g);
				game.drawConfirmKey(g);
				break;
			case 4:
				// In selectMode the highlight is kept on every frame, so the row being changed
				// stays marked.
				if (selectMode) {
					cursorVisible = true;
				}
				// Custom setup: four slot rows 20 pixels apart from y 24. Each row has a name box,
				// a type mark, a team colour box and a unit count box.
				g.setColor(6750208);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

				g.setColor(16777215);
				String heading = Game.texts[10];
				Game.titleFont.drawText(g, heading, (sw >> 1) - (Game.titleFont.measureText(heading) >> 1), 4);

				for (int row = 0; row < 4; row++) {
					g.setColor(9211020);
					g.drawRect(18, 24 + row * 20, 75, 18);
					g.setColor(5910339);
					g.fillRect(18 + 1, 24 + row * 20 + 1, 75 - 1, 18 - 1);
					if ((focusIndex == row) && cursorVisible) {
						g.setColor(16777215);
						g.drawRect(18, 24 + row * 20, 75, 18);
					}
					g.setColor(16777215);
					// Type 9 marks an empty slot and draws no name. Other types take their name
					// from game.playerNames[type * 5].
					if (Game.slotType[row] < 9) {
						String shipName = game.playerNames[(Game.slotType[row]) * 5];
						Game.smallFont.drawText(g, shipName, 18 + 2, 24 + row * 20 + 6);
					}
				}

				// Arrows above and below the focused name box show that up and down now change the
				// slot type.
				for (int row = 0; row < 4; row++) {
					if ((focusIndex == row) && cursorVisible) {
						if (selectMode) {
							Game.arrows.paintClipped(g, 0, 18 + 30, 24 + row * 20 - 8);
							Game.arrows.paintClipped(g, 1, 18 + 30, 24 + row * 20 + 18 + 2);
						}
					}

				}

				// Type mark right of the name box: types 0 to 3 show "H", and types 4 to 8 show
				// type - 3, so type 6 shows "3". Type 9 shows nothing.
				for (int row = 0; row < 4; row++) {
					switch (Game.slotType[row]) {
						case 0:
						case 1:
						case 2:
						case 3:
							Game.smallFont.drawText(g, "H", 27 + 66 + 3, 24 + row * 20 + 2);
							break;

						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							Game.smallFont.drawText(g, "" + (Game.slotType[row] - 3), 27 + 66 + 3, 24 + row * 20 + 2);
							break;
					}

				}

				// The fill colour comes from Game.teamColors[slotTeam]. update cycles slotTeam
				// through 0 to 3, so teamColors needs at least four entries.
				for (int row = 0; row < 4; row++) {
					g.setColor(9211020);
					g.drawRect(18 + 88, 24 + row * 20, 9, 9);
					g.setColor(Game.teamColors[(Game.slotTeam[row])]);
					g.fillRect(18 + 88 + 1, 24 + row * 20 + 1, 8, 8);
					if ((focusIndex == row + 8) && cursorVisible) {
						g.setColor(16777215);
						g.drawRect(18 + 88, 24 + row * 20, 9, 9);
					}
				}

				for (int row = 0; row < 4; row++) {
					g.setColor(9211020);
					g.drawRect(18 + 99, 24 + row * 20, 27 + 13, 18);
					if ((focusIndex == row + 12) && cursorVisible) {
						g.setColor(16777215);
						g.drawRect(18 + 99, 24 + row * 20, 27 + 13, 18);
					}
					// Non-empty rows draw one unit sprite per Game.slotUnits, 5 pixels apart.
					if (Game.slotType[row] < 9) {
						for (int i = 0; i < (Game.slotUnits[row]); i++) {
							Game.unitSprites.paintClipped(g, 1, 18 + 99 + i * 5, 24 + row * 20 - 5);
						}
					}
				}

				// Units left in the pool of 9. With 4 + 3 + 0 + 0 assigned, 9 - 7 = 2 sprites are
				// drawn along y 109. The counts read here are the ones before isSetupValid adjusts
				// them later in this frame.
				int packed = Game.slotUnits[0] + Game.slotUnits[1] + Game.slotUnits[2] + Game.slotUnits[3];
				for (int row = 0; row < 9 - packed; row++) {
					Game.unitSprites.paintClipped(g, 1, 18 + row * 6, 109);
				}

				// Map option box, focus 17. It shows Game.mapOptionImages[1] when Game.mapOption
				// is true and [0] otherwise; the loop runs once.
				for (int i = 0; i < 1; i++) {
					g.setColor(9211020);
					g.drawRect(106, 108, 27 + 24, 30 + 1);
					g.setColor(4884723);
					g.fillRect(106 + 1, 108 + 1, 27 + 24 - 1, 30);
					if ((focusIndex == 17) && cursorVisible) {
						g.setColor(16777215);
						g.drawRect(106, 108, 27 + 24, 30 + 1);
					}
					if (Game.mapOption) {
						g.drawImage(Game.mapOptionImages[1], 106 + 1, 108 + 1, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(Game.mapOptionImages[0], 106 + 1, 108 + 1, Graphics.TOP | Graphics.LEFT);
					}
				}

				// Four option boxes 36 pixels apart at y 148, with focus 18 + i: turn time, match
				// time, energy and backdrop.
				for (int i = 0; i < 4; i++) {
					g.setColor(9211020);
					g.drawRect(18 + i * 30 + i * 6, 148, 32, 32);
					if ((focusIndex == i + 18) && cursorVisible) {
						g.setColor(16777215);
						g.drawRect(18 + i * 30 + i * 6, 148, 32, 32);
					}
					switch (i) {
						case 0:
							// Each option has 6 icons in Game.optionIcons, so the index is value +
							// 6 * column. For example, energyIndex 2 in column 2 uses icon 14.
							g.drawImage(Game.optionIcons[(Game.turnTimeIndex) + 6 * i], 18 + i * 30 + i * 6 + 1, 148 + 1, Graphics.TOP | Graphics.LEFT);
							break;

						case 1:
							g.drawImage(Game.optionIcons[(Game.matchTimeIndex) + 6 * i], 18 + i * 30 + i * 6 + 1, 148 + 1, Graphics.TOP | Graphics.LEFT);
							break;

						case 2:
							g.drawImage(Game.optionIcons[(Game.energyIndex) + 6 * i], 18 + i * 30 + i * 6 + 1, 148 + 1, Graphics.TOP | Graphics.LEFT);
							break;

						case 3:
							// The backdrop preview is clipped to the box and drawn 32 pixels to
							// the left, so only a 31-pixel window of it shows. The clip is reset
							// to the full screen so later drawing is not cut off. A backdropIndex
							// of -1 draws nothing.
							g.setClip(18 + i * 30 + i * 6 + 1, 148 + 1, 32 - 1, 32 - 1);
							switch (Game.backdropIndex) {
								case 0:
									g.drawImage(Game.backdrop0, 18 + i * 30 + i * 6 + 1 - 2 * 16, 148 + 1, Graphics.TOP | Graphics.LEFT);
									break;

								case 1:
									g.drawImage(Game.backdrop1, 18 + i * 30 + i * 6 + 1 - 2 * 16, 148 + 1, Graphics.TOP | Graphics.LEFT);
									break;

								case 2:
									g.drawImage(Game.backdrop2, 18 + i * 30 + i * 6 + 1 - 2 * 16, 148 + 1, Graphics.TOP | Graphics.LEFT);
									break;

								case 3:
									g.drawImage(Game.backdrop3, 18 + i * 30 + i * 6 + 1 - 2 * 16, 148 + 1, Graphics.TOP | Graphics.LEFT);
									break;
							}
							g.setClip(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);
							break;
					}
				}

				// Help label for the focused box, drawn 20 pixels above the bottom. Focus 18 to 21
				// use Game.texts[25 + focusIndex - 18], so energy (20) uses texts[27].
				switch (focusIndex) {
					case 0:
					case 1:
					case 2:
					case 3:
						str = Game.texts[100];
						drawLabel(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), sh);
						break;

					case 4:
						break;

					case 5:
						break;

					case 6:
						break;

					case 7:
						break;

					case 8:
					case 9:
					case 10:
					case 11:
						str = Game.texts[101];
						drawLabel(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), sh);
						break;

					case 12:
					case 13:
					case 14:
					case 15:
						str = Game.texts[102];
						drawLabel(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), sh);
						break;

					case 16:
						break;

					case 17:
						if (Game.mapOption) {
							str = Game.texts[103];
						} else {
							str = Game.texts[104];
						}
						drawLabel(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), sh);
						break;

					case 18:
					case 19:
					case 20:
					case 21:
						str = Game.texts[25 + (focusIndex - 18)];
						drawLabel(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), sh);
						break;
				}
				// isSetupValid also corrects Game.slotUnits, so painting this screen sets empty
				// rows to 0 units and filled rows to at least 1.
				if (isSetupValid()) {
					game.drawConfirmKey(g);
				}
				game.drawBackKey(g);
				break;
			case 5:
				drawEntities(g);

				String s1 = Game.texts[11];
				Game.titleFont.drawText(g, s1, (sw >> 1) - (Game.titleFont.measureText(s1) >> 1), 4);

				// The two settings buttons sit at y 40 and 80, and the sound button at y 120 uses
				// cell 2 when sound is on and 3 when off. Demo builds lock the first two, which
				// update also ignores there.
				Game.settingsButtons.paintClipped(g, 0, (sw >> 1) - (Game.settingsButtons.cellWidth >> 1), 40);
				Game.settingsButtons.paintClipped(g, 1, (sw >> 1) - (Game.settingsButtons.cellWidth >> 1), 80);
				if (GameCanvas.gameSelect.equals("demo")) {
					Game.settingsLock.paintClipped(g, 0, (sw >> 1) - (Game.settingsButtons.cellWidth >> 1), 40);
					Game.settingsLock.paintClipped(g, 0, (sw >> 1) - (Game.settingsButtons.cellWidth >> 1), 80);
				}

				if (Game.soundEnabled) {
					Game.settingsButtons.paintClipped(g, 2, (sw >> 1) - (Game.settingsButtons.cellWidth >> 1), 80 + 40);
				} else {
					Game.settingsButtons.paintClipped(g, 3, (sw >> 1) - (Game.settingsButtons.cellWidth >> 1), 80 + 40);
				}

				g.setColor(16777215);

				if (cursorVisible) {
					g.drawRect((sw >> 1) - (Game.settingsButtons.cellWidth >> 1), 40 + settingsRow * 40, Game.settingsButtons.cellWidth - 1, Game.settingsButtons.cellHeight - 1);
				}

				String str4 = (String) Game.texts[20 + settingsRow];
				// Element j of the wrapped help text is drawn at y 188 - 15j, so each later
				// element sits 15 pixels higher. As in every wrapText call in this class, the
				// final element is not drawn. Channel 1 lifts the text 16 more pixels.
				String[] str3d = Game.wrapText(Game.titleFont, str4, 176 - 4, 100, 2);
				for (int j = str3d.length - 2; j >= 0; j--) {
					if (Game.channel == 1) {
						Game.titleFont.drawText(g, str3d[j], (sw >> 1) - (Game.titleFont.measureText(str3d[j]) >> 1), (188 - 16 - (j * 15)));
					} else {
						Game.titleFont.drawText(g, str3d[j], (sw >> 1) - (Game.titleFont.measureText(str3d[j]) >> 1), (188 - (j * 15)));
					}
				}
				game.drawBackKey(g);
				game.drawConfirmKey(g);
				break;
			case 6:
				g.setColor(6750208);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

				g.setColor(16777215);
				String s2 = Game.texts[15];
				Game.titleFont.drawText(g, s2, (sw >> 1) - (Game.titleFont.measureText(s2) >> 1), 4);

				// The "< level >" header shows that left and right cycle the mission level from 1
				// to 12.
				String str6 = "< " + Game.texts[32] + " " + Game.missionLevel + " >";
				Game.titleFont.drawText(g, str6, (sw >> 1) - (Game.titleFont.measureText(str6) >> 1), 24);

				String str5 = Game.texts[23];
				Game.titleFont.drawText(g, str5, columnX[0], rowY[0]);

				drawBox(g, columnX[1], rowY[1], 80, 21);
				String str7 = game.playerNames[0];
				Game.smallFont.drawText(g, str7, columnX[1] + 8, rowY[1] + 4);

				drawBox(g, columnX[2], rowY[2], 159, 94);
				g.setColor(16777215);
				String str17 = Game.texts[99];
				// A level is open when bit level - 1 is set in Game.missionUnlocked; level 3 tests
				// the value 4. A locked level shows Game.texts[99] and no confirm key, matching
				// update, which also refuses to start it.
				if ((Game.missionUnlocked & (1 << ((Game.missionLevel) - 1))) == (1 << ((Game.missionLevel) - 1))) {
					str17 = (Game.texts[45 + (Game.missionLevel - 1)]).toUpperCase();
				}
				String[] str17d = Game.wrapText(Game.smallFont, str17, 150, 70, 2);
				// Description lines are 9 pixels apart; the last wrapText element is left out.
				for (int i = 0; i < str17d.length - 1; i++) {
					Game.smallFont.drawText(g, str17d[i], columnX[2] + 4, rowY[2] + 4 + i * 9);
				}
				if ((Game.missionUnlocked & (1 << ((Game.missionLevel) - 1))) == (1 << ((Game.missionLevel) - 1))) {
					game.drawConfirmKey(g);
				}
				game.drawBackKey(g);
				break;
			case 7:
				g.setColor(6750208);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

				g.setColor(16777215);
				String s3 = Game.texts[17];
				Game.titleFont.drawText(g, s3, (sw >> 1) - (Game.titleFont.measureText(s3) >> 1), 4);

				String str14 = "< " + Game.texts[32] + " " + Game.challengeLevel + " >";
				Game.titleFont.drawText(g, str14, (sw >> 1) - (Game.titleFont.measureText(str14) >> 1), 24);

				String str8 = Game.texts[23];
				Game.titleFont.drawText(g, str8, columnX[0], rowY[0]);

				drawBox(g, columnX[1], rowY[1], 80, 21);
				String str9 = game.playerNames[0];
				Game.smallFont.drawText(g, str9, columnX[1] + 8, rowY[1] + 4);

				drawBox(g, columnX[2], rowY[2], 159, 94);
				g.setColor(16777215);
				String str18 = Game.texts[99];
				// Same layout as the mission screen, using Game.challengeUnlocked and the
				// description Game.texts[33 + level - 1].
				if ((Game.challengeUnlocked & (1 << ((Game.challengeLevel) - 1))) == (1 << ((Game.challengeLevel) - 1))) {
					str18 = (Game.texts[33 + (Game.challengeLevel - 1)]).toUpperCase();
				}
				String[] str18d = Game.wrapText(Game.smallFont, str18, 150, 70, 2);
				for (int i = 0; i < str18d.length - 1; i++) {
					Game.smallFont.drawText(g, str18d[i], columnX[2] + 4, rowY[2] + 4 + i * 9);
				}
				if ((Game.challengeUnlocked & (1 << ((Game.challengeLevel) - 1))) == (1 << ((Game.challengeLevel) - 1))) {
					game.drawConfirmKey(g);
				}
				game.drawBackKey(g);
				break;
			case 8:
				g.setColor(6750208);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

				g.setColor(16777215);
				String s4 = Game.texts[16];
				Game.titleFont.drawText(g, s4, (sw >> 1) - (Game.titleFont.measureText(s4) >> 1), 4);

				String str15 = "< " + Game.texts[32] + " " + Game.campaignLevel + " >";
				Game.titleFont.drawText(g, str15, (sw >> 1) - (Game.titleFont.measureText(str15) >> 1), 24);

				// For an open campaign level, a four-row table shows each slot that has units: its
				// name from playerNames[type * 5] and one Game.unitIcon per unit, 6 pixels apart.
				// loadSlotLayout filled these slots when the level was chosen.
				if ((Game.campaignUnlocked & (1 << ((Game.campaignLevel) - 1))) == (1 << ((Game.campaignLevel) - 1))) {
					for (int j = 0; j < 4; j++) {
						drawBox(g, (sw >> 1) - 60, (sh >> 1) - 30 + 13 * j, 80, 11);
						drawBox(g, (sw >> 1) + 28, (sh >> 1) - 30 + 13 * j, 32, 11);
					}
					for (int j = 0; j < 4; j++) {
						if (Game.slotUnits[j] > 0) {
							String text = game.playerNames[(Game.slotType[j]) * 5];
							Game.smallFont.drawText(g, text, (sw >> 1) - 56, (sh >> 1) - 29 + 13 * j);
							for (int k = 0; k < (Game.slotUnits[j]); k++) {
								g.drawImage(Game.unitIcon, (sw >> 1) + 30 + 6 * k, (sh >> 1) - 32 + 13 * j, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				} else {
					String text = Game.texts[99];
					Game.titleFont.drawText(g, text, (sw >> 1) - (Game.titleFont.measureText(text) >> 1), 52);
				}
				if ((Game.campaignUnlocked & (1 << ((Game.campaignLevel) - 1))) == (1 << ((Game.campaignLevel) - 1))) {
					game.drawConfirmKey(g);
				}
				game.drawBackKey(g);
				break;
			case 9:
				g.setColor(6750208);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

				g.setColor(16777215);
				String s5 = Game.texts[19];
				Game.titleFont.drawText(g, s5, (sw >> 1) - (Game.titleFont.measureText(s5) >> 1), 4);

				// Shows the current party level and the name of Game.currentPlayer from
				// playerNames[currentPlayer * 5]. Confirm is always shown because update always
				// starts this level.
				String str16 = Game.texts[61] + " " + Game.partyLevel;
				Game.titleFont.drawText(g, str16, (sw >> 1) - (Game.titleFont.measureText(str16) >> 1), 24);

				String str11 = Game.texts[23];
				Game.titleFont.drawText(g, str11, columnX[0], rowY[0]);

				drawBox(g, columnX[1], rowY[1], 80, 21);
				String str12 = game.playerNames[(Game.currentPlayer) * 5];
				Game.smallFont.drawText(g, str12, columnX[1] + 8, rowY[1] + 4);

				drawBox(g, columnX[2], rowY[2], 159, 94);
				g.setColor(16777215);
				// The description is Game.texts[62 + partyLevel - 1], so party levels 1 to 5 read
				// texts[62] to texts[66].
				String str19 = (Game.texts[62 + (Game.partyLevel - 1)]).toUpperCase();
				String[] str19d = Game.wrapText(Game.smallFont, str19, 150, 70, 2);
				for (int i = 0; i < str19d.length - 1; i++) {
					Game.smallFont.drawText(g, str19d[i], columnX[2] + 4, rowY[2] + 4 + i * 9);
				}
				game.drawConfirmKey(g);
				game.drawBackKey(g);
				break;
			case 10:
				g.setColor(6750208);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

				String s6 = Game.texts[20];
				Game.titleFont.drawText(g, s6, (sw >> 1) - (Game.titleFont.measureText(s6) >> 1), 4);

				// Top name field at y 48, and four more at 76 + 28j. Each character sits in its
				// own 10-pixel cell starting at x 73.
				g.setColor(9211020);
				g.drawRect(70, 48, 80 + 1, 10 + 1);
				g.setColor(5910339);
				g.fillRect(70 + 1, 48 + 1, 80, 10);
				g.setColor(16776960);
				String str2 = Game.texts[23];
				Game.titleFont.drawText(g, str2, 1, 48);
				for (int i = 0; i < 8; i++) {
					String letter = "" + nameBuffers[0].charAt(i);
					Game.smallFont.drawText(g, letter, 70 + 1 + i * 10 + 2, 48 + 1);
				}
				if ((nameRow == 0) && cursorVisible) {
					g.setColor(16777215);
					g.drawRect(70, 48, 80 + 1, 10 + 1);
				}

				for (int j = 0; j < 4; j++) {
					g.setColor(9211020);
					g.drawRect(70, 76 + j * 28, 80 + 1, 10 + 1);
					g.setColor(5910339);
					g.fillRect(70 + 1, 76 + j * 28 + 1, 80, 10);
					g.setColor(16776960);

					for (int i = 0; i < 8; i++) {
						String letter = "" + nameBuffers[j + 1].charAt(i);
						Game.smallFont.drawText(g, letter, 70 + 1 + i * 10 + 2, 76 + j * 28 + 1);
					}
					String str3 = Game.texts[24] + " " + (j + 1);
					Game.titleFont.drawText(g, str3, 1, 76 + j * 28 + 1);

					if ((nameRow == j + 1) && cursorVisible) {
						g.setColor(16777215);
						g.drawRect(70, 76 + j * 28, 80 + 1, 10 + 1);
					}
				}

				// The edit cursor is a 10-pixel box on the current column with arrows above and
				// below; its colour alternates with altBlink.
				if (editing) {
					if (altBlink) {
						g.setColor(16777215);
					} else {
						g.setColor(16776960);
					}
					// Rows 1 to 4 are placed 28 pixels apart from y 76 and row 0 at y 48, so the
					// cursor follows the same rule.
					if (nameRow != 0) {
						g.drawRect(70 + columnIndex * 10, 76 + (nameRow - 1) * 28, 10, 10 + 1);
						Game.arrows.paintClipped(g, 0, 70 + columnIndex * 10, 76 + (nameRow - 1) * 28 - 8);
						Game.arrows.paintClipped(g, 1, 70 + columnIndex * 10, 76 + (nameRow - 1) * 28 + 14);
					} else {
						g.drawRect(70 + columnIndex * 10, 48, 10, 10 + 1);
						Game.arrows.paintClipped(g, 0, 70 + columnIndex * 10, 48 - 8);
						Game.arrows.paintClipped(g, 1, 70 + columnIndex * 10, 48 + 14);
					}
				}
				game.drawConfirmKey(g);
				break;

			case 11:
				// Screens 11, 14 and 15 are the item settings pages. Each passes a key that sets
				// the header Game.texts[72 + key] and the bar style in drawCell: screen 11 uses
				// key 1, 14 uses key 0 and 15 uses key 2.
				drawSlotMenu(g, (byte) 1);
				break;

			case 12:
				// Screens 12, 13 and 16 draw only a key hint over the background; update returns
				// from them to the settings screen.
				game.drawBackKey(g);
				break;

			case 13:
				game.drawBackKey(g);
				break;

			case 14:
				drawSlotMenu(g, (byte) 0);
				break;

			case 15:
				drawSlotMenu(g, (byte) 2);
				break;

			case 16:
				game.drawBackKey(g);
				break;

			case 17:
				drawEntities(g);

				for (int j = 0; j < 3; j++) {
					switch (j) {
						case 0:
							str = Game.texts[13];
							break;

						case 1:
							str = Game.texts[1];
							break;

						case 2:
							str = "" + Game.texts[2] + " " + Game.texts[3];
							break;
					}
					Game.titleFont.drawText(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), 4 + j * 15);
				}

				drawBox(g, 10, 60, 156, 118);

				// The up arrow shows only when the list is scrolled.
				if (scrollPos != 0) {
					Game.arrows.paintClipped(g, 0, 155, 65);
				}

				// Shows up to 14 credit lines from scrollPos, 8 pixels apart. If the window would
				// pass element length - 1, the end is set there and scrollPos is pulled back 14
				// lines: with 20 credit lines, size stops at 19 and scrollPos at 5. The last
				// element of Game.creditLines is not drawn.
				int size = scrollPos + 14;
				if (size > Game.creditLines.length - 1) {
					size = Game.creditLines.length - 1;
					scrollPos = size - 14;
				}
				// The down arrow shows while lines remain beyond the window.
				if (size < Game.creditLines.length - 1) {
					Game.arrows.paintClipped(g, 1, 155, 60 + 108);
				}
				int n = 0;
				for (int i = scrollPos; i < size; i++) {
					Game.smallFont.drawText(g, Game.creditLines[i], 14, 64 + n * 8);
					n++;
				}
				game.drawBackKey(g);
				break;

			case 18:
				drawEntities(g);

				// The arrows around the page title blink with the cursor, showing that left and
				// right change page.
				if (cursorVisible) {
					str = "< " + Game.texts[12] + " " + (listIndex + 1) + " >";
				} else {
					str = "" + Game.texts[12] + " " + (listIndex + 1);
				}
				Game.titleFont.drawText(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), 4);

				drawBox(g, 10, 30, 156, 118 + 30);

				// Page 0 joins three texts; the other pages use Game.texts[113 + listIndex], so
				// pages 1 to 3 read texts[114] to texts[116].
				if (listIndex == 0) {
					str = "" + Game.texts[113] + Game.texts[117] + Game.texts[118];
				} else {
					str = Game.texts[113 + listIndex];
				}
				str = str.toUpperCase();

				String[] helpLines = Game.wrapText(Game.smallFont, str, 155 - 20, 900, 2);
				if (scrollOffset != 0) {
					Game.arrows.paintClipped(g, 0, 155, 35);
				}
				int end = scrollOffset + 14;
				if (end > helpLines.length - 1) {
					end = helpLines.length - 1;
					scrollOffset = end - 14;
				}
				if (end < helpLines.length - 1) {
					Game.arrows.paintClipped(g, 1, 155, 30 + 138);
				}
				int m = 0;
				for (int i = scrollOffset; i < end; i++) {
					Game.smallFont.drawText(g, helpLines[i], 14, 34 + m * 10);
					m++;
				}
				game.drawBackKey(g);
				break;

			case 19:
				g.setColor(6750208);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

				g.setColor(16777215);
				String s7 = Game.texts[19];
				Game.titleFont.drawText(g, s7, (sw >> 1) - (Game.titleFont.measureText(s7) >> 1), 4);

				// Five level rows, 13 pixels apart around the screen centre. A check image marks
				// each level whose bit is set in Game.partyLevelMask.
				for (int i = 0; i < 5; i++) {
					g.setColor(5910339);
					g.fillRect(gameScreen.halfWidth - 55, gameScreen.halfHeight - 38 + i * 13 + 0, 90 + 1, 8 + 1);
					g.setColor(9211020);
					g.drawRect(gameScreen.halfWidth - 55, gameScreen.halfHeight - 38 + i * 13 + 0, 90 + 1, 8 + 1);

					g.setColor(5910339);
					g.fillRect(gameScreen.halfWidth + 43, gameScreen.halfHeight - 40 + i * 13 + 0, 11 + 1, 11 + 1);
					g.setColor(9211020);
					g.drawRect(gameScreen.halfWidth + 43, gameScreen.halfHeight - 40 + i * 13 + 0, 11 + 1, 11 + 1);
					if ((toggleIndex == i) && cursorVisible) {
						g.setColor(16777215);
						g.drawRect(gameScreen.halfWidth + 43, gameScreen.halfHeight - 40 + i * 13 + 0, 11 + 1, 11 + 1);
					}

					// Side arrows stay on the focused row even while the blink hides its
					// highlight.
					if (toggleIndex == i) {
						Game.arrows.paintClipped(g, 2, gameScreen.halfWidth - 60, gameScreen.halfHeight - 40 + i * 13 + 0);
						Game.arrows.paintClipped(g, 3, gameScreen.halfWidth + 58, gameScreen.halfHeight - 40 + i * 13 + 0);
					}

					if ((Game.partyLevelMask & (1 << (i))) == (1 << (i))) {
						g.drawImage(Game.checkImage, gameScreen.halfWidth + 45, gameScreen.halfHeight - 38 + i * 13 + 0, Graphics.TOP | Graphics.LEFT);
					}
					str = Game.texts[61] + " " + (i + 1);
					Game.smallFont.drawText(g, str, gameScreen.halfWidth - 53, gameScreen.halfHeight - 37 + i * 13 + 0);
				}

				g.setColor(5910339);
				g.fillRect(gameScreen.halfWidth - 21, gameScreen.halfHeight + 29 + 0, 38 + 1, 25 + 1);
				g.setColor(9211020);
				g.drawRect(gameScreen.halfWidth - 21, gameScreen.halfHeight + 29 + 0, 38 + 1, 25 + 1);
				if ((toggleIndex == 5) && cursorVisible) {
					g.setColor(16777215);
					g.drawRect(gameScreen.halfWidth - 21, gameScreen.halfHeight + 29 + 0, 38 + 1, 25 + 1);
				}

				// Row 5 is the player count box; its caption switches to Game.texts[31] while it
				// is focused.
				if (toggleIndex == 5) {
					Game.arrows.paintClipped(g, 2, gameScreen.halfWidth - 31, gameScreen.halfHeight + 39 + 0);
					Game.arrows.paintClipped(g, 3, gameScreen.halfWidth + 26, gameScreen.halfHeight + 39 + 0);
					str = Game.texts[31];
				} else {
					str = Game.texts[29];
				}

				Game.titleFont.drawText(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), sh - 20);

				// One unit sprite per set bit of Game.partyPlayerMask, so masks 3, 7 and 15 show
				// 2, 3 and 4 players.
				for (int i = 0; i < 4; i++) {
					if ((Game.partyPlayerMask & (1 << (i))) == (1 << (i))) {
						Game.unitSprites.paintClipped(g, 1, gameScreen.halfWidth - 20 + i * 5, gameScreen.halfHeight + 28 + 0);
					}
				}
				// Confirm shows only with at least one level selected, the same rule update
				// applies.
				if (Game.partyLevelMask > 0) {
					game.drawConfirmKey(g);
				}
				game.drawBackKey(g);
				break;

			case 20:
				g.setColor(6750208);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

				g.setColor(16777215);
				String s8 = Game.texts[67];
				Game.titleFont.drawText(g, s8, (sw >> 1) - (Game.titleFont.measureText(s8) >> 1), 4);

				// Round table with a name box, a time box and a score box per player, 13 pixels
				// per row.
				for (int i = 0; i < Game.playerTimes.length; i++) {
					drawBox(g, (sw >> 1) - 62, (sh >> 1) - 30 + 13 * i, 45 + 3, 8 + 3);
					drawBox(g, (sw >> 1) - 12, (sh >> 1) - 30 + 13 * i, 32 + 3, 8 + 3);
					drawBox(g, (sw >> 1) + 25, (sh >> 1) - 30 + 13 * i, 32 + 3, 8 + 3);
				}

				for (int i = 0; i < Game.playerTimes.length; i++) {
					String text = game.playerNames[i * 5];
					Game.smallFont.drawText(g, text, (sw >> 1) - 58, (sh >> 1) - 29 + 13 * i);

					// The time column shows 120 minus the stored time, so a stored 45 shows "75
					// SEC". -1, set for every player when a party starts, shows "...", and -2
					// shows "X".
					text = "" + (120 - Game.playerTimes[i]) + " SEC";
					if (Game.playerTimes[i] == -1) {
						text = "...";
					}
					if (Game.playerTimes[i] == -2) {
						text = "X";
					}
					Game.smallFont.drawText(g, text, (sw >> 1) - 9, (sh >> 1) - 29 + 13 * i);
					for (int j = 0; j < (Game.playerScores[i]); j++) {
						g.drawImage(Game.scoreIcon, (sw >> 1) + 27 + 6 * j, (sh >> 1) - 32 + 13 * i, Graphics.TOP | Graphics.LEFT);
					}
				}
				game.drawConfirmKey(g);
				game.drawBackKey(g);
				break;

			case 21:
				g.setColor(6750208);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

				g.setColor(16777215);
				String s9 = Game.texts[68];
				Game.titleFont.drawText(g, s9, (sw >> 1) - (Game.titleFont.measureText(s9) >> 1), 4);

				for (int i = 0; i < Game.playerTimes.length; i++) {
					drawBox(g, (sw >> 1) - 60, (sh >> 1) - 30 + 13 * i, 80, 11);
					drawBox(g, (sw >> 1) + 24, (sh >> 1) - 30 + 13 * i, 32 + 3, 8 + 3);
				}

				// Ranking rows are {player index, score}; sortRows orders them by descending
				// score, with ties in player order.
				byte[][] ranking = new byte[Game.playerTimes.length][2];
				for (int i = 0; i < Game.playerTimes.length; i++) {
					ranking[i][0] = (byte) i;
					ranking[i][1] = Game.playerScores[i];
				}
				ranking = sortRows(ranking);

				for (int i = 0; i < ranking.length; i++) {
					String text = game.playerNames[(ranking[i][0]) * 5];
					Game.smallFont.drawText(g, text, (sw >> 1) - 56, (sh >> 1) - 29 + 13 * i);
					for (int j = 0; j < (ranking[i][1]); j++) {
						g.drawImage(Game.scoreIcon, (sw >> 1) + 26 + 6 * j, (sh >> 1) - 32 + 13 * i, Graphics.TOP | Graphics.LEFT);
					}
				}
				// A winner is named only when the top score is strictly higher than the second; a
				// tie shows Game.texts[70]. This class never lets Game.partyPlayerMask drop below
				// two players, so ranking has at least two rows.
				if (ranking[0][1] > ranking[1][1]) {
					String text = Game.texts[69];
					Game.titleFont.drawText(g, text, (sw >> 1) - (Game.titleFont.measureText(text) >> 1), (sh >> 1) + 30);

					text = game.playerNames[(ranking[0][0]) * 5];
					Game.smallFont.drawText(g, text, (sw >> 1) - (Game.smallFont.measureText(text) >> 1), (sh >> 1) + 50);
				} else {
					String text = Game.texts[70];
					Game.titleFont.drawText(g, text, (sw >> 1) - (Game.titleFont.measureText(text) >> 1), (sh >> 1) + 30);
				}
				game.drawConfirmKey(g);
				break;

			// Case 126 (written as 18 + 108) is shown when the link browser setting is "FALSE".
			// Only a "gmgwo" build draws the splash image; others keep the plain background.
			case 18 + 108:
				if (GameCanvas.gameSelect.equals("gmgwo")) {
					g.setColor(16777215);
					g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);
					g.drawImage(Game.splashImage0, (sw >> 1) - (Game.splashImage0.getWidth() >> 1), (sh >> 1) - (Game.splashImage0.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
				}
				game.drawConfirmKey(g);
				break;

			case 127:

				// The promo screen is centred on black, with the channel's link name wrapped into
				// the description box position.
				g.setColor(0);
				g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);
				g.drawImage(Game.promoScreen, (sw >> 1) - (Game.promoScreen.getWidth() >> 1), (sh >> 1) - (Game.promoScreen.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
				switch (Game.channel) {
					case 0:
						str = GameCanvas.gameLinkNameEn;
						break;

					case 1:
						str = GameCanvas.gameLinkNameFr;
						break;

					case 2:
						str = GameCanvas.gameLinkNameIt;
						break;

					case 3:
						str = GameCanvas.gameLinkNameDe;
						break;

					case 4:
						str = GameCanvas.gameLinkNameEs;
						break;

					default:
						str = GameCanvas.gameLinkNameEn;
						break;
				}
				str = str.toUpperCase();

				String[] linkLines = Game.wrapText(Game.smallFont, str, 150, 70, 2);
				for (int i = 0; i < linkLines.length - 1; i++) {
					Game.smallFont.drawText(g, linkLines[i], columnX[2] + 4, rowY[2] + 4 + i * 9);
				}
				game.drawConfirmKey(g);
				break;
		}

		// The pause overlay is drawn last, so it covers the whole screen drawn above.
		if (GameCanvas.isPaused) {
			drawMessage(g);
		}
			} catch(Exception ex) {}
	}

	/**
	 * Swaps slots 2 and 3 only when every neighbour pair around the ring 0-1, 1-2, 2-3 and 3-0 has
	 * different teams; any equal pair returns with no change. Teams 0,1,0,1 become 0,1,1,0, and
	 * 0,1,2,3 become 0,1,3,2. Slots 0 and 2, and slots 1 and 3, are not compared.
	 */
	private void orderSlots() {

		if (Game.slotTeam[0] == Game.slotTeam[3]) {
			return;
		}
		if (Game.slotTeam[0] == Game.slotTeam[1]) {
			return;
		}
		if (Game.slotTeam[1] == Game.slotTeam[2]) {
			return;
		}
		if (Game.slotTeam[2] == Game.slotTeam[3]) {
			return;
		}

		swapLastSlots();
	}

	/**
	 * Type, team and unit count move together, so each slot's three values stay matched.
	 */
	private void swapLastSlots() {
		int savedType = Game.slotType[3];
		int savedTeam = Game.slotTeam[3];
		int savedUnits = Game.slotUnits[3];

		Game.slotType[3] = Game.slotType[2];
		Game.slotTeam[3] = Game.slotTeam[2];
		Game.slotUnits[3] = Game.slotUnits[2];

		Game.slotType[2] = savedType;
		Game.slotTeam[2] = savedTeam;
		Game.slotUnits[2] = savedUnits;
	}

	/**
	 * Sets the screen directly, without resetting cursors or checking the value.
	 */
	public static void setScreen(int screen) {
		screenState = screen;
	}

	// keyFlags: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x100 back, 0x200 confirm
	public final void update() {
		// A press is handled only when keyPressed is 1, and keyPressed is set to 0 afterwards so the
		// same press is not handled twice. While paused, only confirm (0x200) resumes, and every
		// other key is consumed.
		if (GameCanvas.isPaused) {
			if (GameCanvasBase.keyPressed != 1) {
				return;
			}
			if ((GameCanvasBase.keyFlags & 0x200) == 512) {
				gameScreen.resume();
			}
			GameCanvasBase.keyPressed = 0;
		} else {
			if (GameCanvasBase.keyPressed != 1) {
				return;
			}
			// Direction keys are tested with ==, so a press carrying other flags as well moves
			// nothing. Fire (0x10), back (0x100) and confirm (0x200) are tested as bits.
			switch (screenState) {
				case 0:
				case 1:
					// While the quit prompt is shown, the arrows are ignored.
					if (!expanded) {
						if (GameCanvasBase.keyFlags == 1) {
							if (Game.promoImage != null) {
								// Six-cell grid with two columns. Up from the top row (0 or 1)
								// wraps to the bottom row by adding 4; otherwise it subtracts 2.
								// So from 1, up goes to 5.
								menuIndex = (menuIndex < 2) ? (byte) (menuIndex + 4) : (byte) (menuIndex - 2);
							} else {
								// Five-icon moves: up from 0 or 1 goes to the lone bottom icon 4,
								// and from 4 to 3. Down from 2 or 3 goes to 4, and from 4 back to
								// 0.
								switch (menuIndex) {
									case 0:
										menuIndex = 4;
										break;

									case 1:
										menuIndex = 4;
										break;

									case 2:
										menuIndex = 0;
										break;

									case 3:
										menuIndex = 1;
										break;

									case 4:
										menuIndex = 3;
										break;

									case 5:
										break;
								}
							}
						}
						if (GameCanvasBase.keyFlags == 2) {
							if (Game.promoImage != null) {
								// Down from the bottom row (4 or 5) wraps to the top row by
								// subtracting 4; otherwise it adds 2.
								menuIndex = (menuIndex > 3) ? (byte) (menuIndex - 4) : (byte) (menuIndex + 2);
							} else {
								switch (menuIndex) {
									case 0:
										menuIndex = 2;
										break;

									case 1:
										menuIndex = 3;
										break;

									case 2:
										menuIndex = 4;
										break;

									case 3:
										menuIndex = 4;
										break;

									case 4:
										menuIndex = 0;
										break;

									case 5:
										break;
								}
							}
						}
						// Left and right step through every cell in order and wrap: 0 to 5 with
						// the promo cell, else 0 to 4.
						if (GameCanvasBase.keyFlags == 4) {
							menuIndex = (Game.promoImage != null) ?
									(menuIndex > 0) ? (byte) (menuIndex - 1) : (byte) (5) :
									(menuIndex > 0) ? (byte) (menuIndex - 1) : (byte) (4);
						}
						if (GameCanvasBase.keyFlags == 8) {
							menuIndex = (Game.promoImage != null) ?
									(menuIndex < 5) ? (byte) (menuIndex + 1) : (byte) 0 :
									(menuIndex < 4) ? (byte) (menuIndex + 1) : (byte) 0;
						}
					}

					// Back is handled before fire, so a press carrying both flags toggles the
					// prompt and then acts on the new value.
					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						expanded = !expanded;
					}

					if (((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512)) {
						if (expanded) {
							gameScreen.quitRequested = true;
						} else {
							// Entry 0 opens screen 2 and 1 opens screen 3, each with its cursor at
							// 0. Entry 2 opens settings (5), 3 help (18), 4 credits (17), and 5
							// the link.
							switch (menuIndex) {
								case 0:
									optionIndex = 0;
									screenState = 2;
									break;

								case 1:
									modeIndex = 0;
									screenState = 3;
									break;

								case 2:
									screenState = 5;
									break;

								case 3:
									screenState = 18;
									break;

								case 4:
									screenState = 17;
									break;

								case 5:

									// When gameLinkBrowser is "FALSE", no browser is opened and
									// screen 126 is shown instead. Otherwise the URL for
									// Game.channel goes to MIDlet.platformRequest, and the canvas
									// shuts down even if the request throws.
									if (GameCanvas.gameLinkBrowser.equals("FALSE")) {
										screenState = 126;
										break;
									}
									try {
										switch (Game.channel) {
											case 0:
												((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlEn);
												gameScreen.shutdown();
												break;

											case 1:
												((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlFr);
												gameScreen.shutdown();
												break;

											case 2:
												((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlIt);
												gameScreen.shutdown();
												break;

											case 3:
												((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlDe);
												gameScreen.shutdown();
												break;

											case 4:
												((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlEs);
												gameScreen.shutdown();
												break;
											default:
												((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlEn);
												gameScreen.shutdown();
												break;
										}
									} catch (Exception e) {
										gameScreen.shutdown();
									}
									break;
							}
						}
					}
					break;

				case 2:
					if (GameCanvasBase.keyFlags == 1) {
						// Up and down swap between the grid's two rows: 0 with 2, and 1 with 3.
						optionIndex = (optionIndex < 2) ? (byte) (optionIndex + 2) : (byte) (optionIndex - 2);
					}
					if (GameCanvasBase.keyFlags == 2) {
						optionIndex = (optionIndex > 1) ? (byte) (optionIndex - 2) : (byte) (optionIndex + 2);
					}
					if (GameCanvasBase.keyFlags == 4) {
						optionIndex = (optionIndex > 0) ? (byte) (optionIndex - 1) : (byte) (3);
					}
					if (GameCanvasBase.keyFlags == 8) {
						optionIndex = (optionIndex < 3) ? (byte) (optionIndex + 1) : (byte) 0;
					}

					if (((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512)) {
						switch (optionIndex) {
							// The quick start needs no level screen: modes off, no backdrop (-1)
							// and a random map option. Then slot 0 gets type 0 with 4 units and
							// slot 1 gets type 8 with 4 units before gameScreen.state 11 starts
							// play. As on every start path here, the slots are written after
							// Game.resetLevel().
							case 0:
								Game.missionMode = false;
								Game.challengeMode = false;
								Game.campaignMode = false;
								Game.partyMode = false;
								Game.backdropIndex = -1;
								Game.mapOption = (game.randomRange(0, 1) == 1) ? true : false;
								Game.resetLevel();
								Game.slotType[0] = 0;
								Game.slotUnits[0] = 4;
								Game.slotType[1] = 8;
								Game.slotUnits[1] = 4;
								gameScreen.state = 11;
								break;

							case 1:
								// Options 1 to 3 are ignored in demo builds. Each sets its mode,
								// lets resetSelection pick the highest unlocked level and opens
								// that mode's level screen. The campaign also loads its slot
								// layout so that screen 8 can show it.
								if (!GameCanvas.gameSelect.equals("demo")) {
									Game.missionMode = false;
									Game.challengeMode = true;
									Game.campaignMode = false;
									Game.partyMode = false;
									resetSelection();
									Game.resetLevel();
									screenState = 7;
								}
								break;

							case 2:
								if (!GameCanvas.gameSelect.equals("demo")) {
									Game.missionMode = true;
									Game.challengeMode = false;
									Game.campaignMode = false;
									Game.partyMode = false;
									resetSelection();
									Game.resetLevel();
									screenState = 6;
								}
								break;

							case 3:
								if (!GameCanvas.gameSelect.equals("demo")) {
									Game.challengeMode = false;
									Game.missionMode = false;
									Game.campaignMode = true;
									Game.partyMode = false;
									resetSelection();
									Game.resetLevel();
									loadSlotLayout();
									screenState = 8;
								}
								break;

							case 4:
								break;
						}
					}
					// Back returns to the main menu with every cursor reset.
					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 1;
						resetGame();
					}
					break;

				case 3:
					// modeIndex is changed inside the test itself, so it wraps between 0 and 1 in
					// one step.
					if (GameCanvasBase.keyFlags == 4 && --modeIndex < 0) {
						modeIndex = 1;
					}
					if (GameCanvasBase.keyFlags == 8 && ++modeIndex > 1) {
						modeIndex = 0;
					}
					// Both choices are refused in demo builds. Choice 0 opens the custom setup
					// with backdrop 0 and the focus on slot row 1. Choice 1 turns on party mode,
					// restores party defaults through initDefaults and opens screen 19 on its
					// first row.
					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512)) && !GameCanvas.gameSelect.equals("demo")) {
						switch (modeIndex) {
							case 0:
								Game.missionMode = false;
								Game.challengeMode = false;
								Game.campaignMode = false;
								Game.partyMode = false;
								Game.resetLevel();
								resetSelection();
								Game.backdropIndex = 0;
								focusIndex = 1;
								screenState = 4;
								break;

							case 1:
								Game.missionMode = false;
								Game.challengeMode = false;
								Game.campaignMode = false;
								Game.partyMode = true;
								initDefaults();
								Game.resetLevel();
								toggleIndex = 0;
								screenState = 19;
								break;
						}
					}
					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 1;
						resetGame();
					}
					break;

				case 4:
					if (!selectMode) {
						if (GameCanvasBase.keyFlags == 1) {
							focusIndex = focusTable[(focusIndex)][0];
						}
						if (GameCanvasBase.keyFlags == 2) {
							focusIndex = focusTable[(focusIndex)][1];
						}
						if (GameCanvasBase.keyFlags == 4) {
							focusIndex = focusTable[(focusIndex)][2];
						}
						if (GameCanvasBase.keyFlags == 8) {
							focusIndex = focusTable[(focusIndex)][3];
						}

					} else {
						// In selectMode, up steps the focused slot's type down and down steps it
						// up. Row 0 cannot be changed.
						if (((GameCanvasBase.keyFlags == 1) || (GameCanvasBase.keyFlags == 1)) && focusIndex != 0) {
							cycleSlotDown();
						}
						if (((GameCanvasBase.keyFlags == 2) || (GameCanvasBase.keyFlags == 2)) && focusIndex != 0) {
							cycleSlotUp();
						}

					}
					// Only fire changes the focused box; confirm is kept for starting the game.
					if (((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16)) {
						switch (focusIndex) {
							case 8:
							case 9:
							case 10:
							case 11:
								// The team cycles 0 to 3 and wraps to 0.
								if (++Game.slotTeam[focusIndex - 8] >= 4) {
									Game.slotTeam[focusIndex - 8] = 0;
								}
								break;

							case 12:
							case 13:
							case 14:
							case 15:
								// While fewer than 9 units are assigned, a press adds one to the
								// row, wrapping from 4 to 1. Once all 9 are used, a row with 2 or
								// more drops to 1, freeing units. With rows 4, 3, 1, 0 (8 in all),
								// pressing on row 2 gives 2 and a total of 9, and the next press
								// sets it back to 1.
								if ((Game.slotUnits[0] + Game.slotUnits[1] + Game.slotUnits[2] + Game.slotUnits[3]) < 9) {
									if (++Game.slotUnits[focusIndex - 12] >= 5) {
										Game.slotUnits[focusIndex - 12] = 1;
									}
								} else {
									if (Game.slotUnits[focusIndex - 12] >= 2) {
										Game.slotUnits[focusIndex - 12] = 1;
									}
								}
								break;

							case 17:
								Game.mapOption = !Game.mapOption;
								break;

							// Option values wrap: turn and match time 0 to 5, energy 0 to 2,
							// backdrop 0 to 3. Each value picks an icon within its column's six in
							// Game.optionIcons.
							case 18:
								if (++Game.turnTimeIndex >= 6) {
									Game.turnTimeIndex = 0;
								}
								break;

							case 19:
								if (++Game.matchTimeIndex >= 6) {
									Game.matchTimeIndex = 0;
								}
								break;

							case 20:
								if (++Game.energyIndex >= 3) {
									Game.energyIndex = 0;
								}
								break;

							case 21:
								if (++Game.backdropIndex >= 4) {
									Game.backdropIndex = 0;
								}
								break;

							// Any other focus, including slot rows 0 to 3, toggles selectMode.
							default:
								selectMode = (selectMode == true) ? false : true;
								break;
						}
					}

					// Confirm starts only a valid setup: orderSlots may swap slots 2 and 3,
					// ProgressBar.currentValue goes to 0, and state 11 starts play.
					if (((GameCanvasBase.keyFlags & 0x200) == 512) && isSetupValid()) {
						orderSlots();
						ProgressBar.currentValue = 0;
						gameScreen.state = 11;
					}

					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						// Leaving clears selectMode so the custom setup next opens in focus-moving
						// mode.
						selectMode = false;
						screenState = 3;
						resetGame();
					}
					break;

				case 5:
					if (GameCanvasBase.keyFlags == 1) {
						// Rows wrap 0 to 2 in both directions.
						settingsRow = (settingsRow == 0) ? 2 : (settingsRow - 1);
					}
					if (GameCanvasBase.keyFlags == 2) {
						settingsRow = (settingsRow == 2) ? 0 : (settingsRow + 1);
					}

					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 1;
						resetGame();
					}

					if (((GameCanvasBase.keyFlags & 0x200) == 512) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16)) {
						// Names and item settings are refused in demo builds; the sound toggle
						// works in every build.
						if (!GameCanvas.gameSelect.equals("demo")) {
							if (settingsRow == 0) {
								// Each buffer becomes eight spaces with the stored name copied
								// over its start, so "BOB" becomes "BOB" plus five spaces. A
								// stored name may have at most eight characters, which is the most
								// screen 10 saves.
								for (int i = 0; i < 5; i++) {
									nameBuffers[i] = "";
									for (int j = 0; j < 8; j++) {
										nameBuffers[i] += " ";
									}
									char[] buffer = nameBuffers[i].toCharArray();
									for (int j = 0; j < (game.playerNames[i]).length(); j++) {
										buffer[j] = game.playerNames[i].charAt(j);
									}
									nameBuffers[i] = new String(buffer);
								}
							}
							if (settingsRow == 0) {
								screenState = 10;
							}
							// Item settings open on screen 11 with column 0 of Game.itemSettings
							// and the cursor on the header.
							if (settingsRow == 1) {
								screenState = 11;
								loadSlotData((byte) 0);
								slotCursor = 0;
							}
						}

						if (settingsRow == 2) {
							if (((GameCanvasBase.keyFlags & 0x200) == 512) || ((GameCanvasBase.keyFlags & 0x10) == 16) || (GameCanvasBase.keyFlags == 5)) {
								// Turning sound off stops every sound. Turning it on plays sound
								// 23 unless the game is paused.
								if (Game.soundEnabled) {
									Game.soundEnabled = false;
									game.soundManager.stopAll();
								} else {
									Game.soundEnabled = true;
									if (!GameCanvas.isPaused) {
										game.soundManager.play(23);
									}
								}
							}
						}
					}
					break;

				case 6:
					// Mission levels wrap 1 to 12. Only an open level starts, and setDefaultSlots
					// fills its slots.
					if (GameCanvasBase.keyFlags == 4 && --Game.missionLevel < 1) {
						Game.missionLevel = 12;
					}
					if (GameCanvasBase.keyFlags == 8 && ++Game.missionLevel > 12) {
						Game.missionLevel = 1;
					}

					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 2;
						resetGame();
					}

					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512)) && ((Game.missionUnlocked & (1 << ((Game.missionLevel) - 1))) == (1 << ((Game.missionLevel) - 1)))) {
						Game.challengeMode = false;
						Game.missionMode = true;
						Game.campaignMode = false;
						Game.partyMode = false;
						Game.resetLevel();
						setDefaultSlots();
						gameScreen.state = 11;
					}
					break;

				case 7:
					// Challenge levels also wrap 1 to 12. Any open level starts with the same
					// slots: type 0 with 1 unit against type 8 with 3.
					if (GameCanvasBase.keyFlags == 4 && --Game.challengeLevel < 1) {
						Game.challengeLevel = 12;
					}
					if (GameCanvasBase.keyFlags == 8 && ++Game.challengeLevel > 12) {
						Game.challengeLevel = 1;
					}

					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 2;
						resetGame();
					}

					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512)) && ((Game.challengeUnlocked & (1 << ((Game.challengeLevel) - 1))) == (1 << ((Game.challengeLevel) - 1)))) {
						Game.challengeMode = true;
						Game.missionMode = false;
						Game.campaignMode = false;
						Game.partyMode = false;
						Game.slotType[0] = 0;
						Game.slotUnits[0] = 1;
						Game.slotType[1] = 8;
						Game.slotUnits[1] = 3;
						gameScreen.state = 11;
					}
					break;

				case 8:
					// Campaign levels wrap 1 to 20. Each change reloads the level and the slot
					// layout, so screen 8 shows the new level's units at once.
					if ((GameCanvasBase.keyFlags == 4)) {
						if (--Game.campaignLevel < 1) {
							Game.campaignLevel = 20;
						}
						Game.resetLevel();
						loadSlotLayout();
					}
					if ((GameCanvasBase.keyFlags == 8)) {
						if (++Game.campaignLevel > 20) {
							Game.campaignLevel = 1;
						}
						Game.resetLevel();
						loadSlotLayout();
					}

					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 2;
						resetGame();
					}

					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512)) && ((Game.campaignUnlocked & (1 << ((Game.campaignLevel) - 1))) == (1 << ((Game.campaignLevel) - 1)))) {
						Game.challengeMode = false;
						Game.missionMode = false;
						Game.campaignMode = true;
						Game.partyMode = false;
						Game.resetLevel();
						loadSlotLayout();
						gameScreen.state = 11;
					}
					break;

				case 9:
					// Back returns to the party setup. Fire or confirm plays the shown party level
					// in party mode.
					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 19;
						resetGame();
					}

					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512))) {
						Game.challengeMode = false;
						Game.missionMode = false;
						Game.campaignMode = false;
						Game.partyMode = true;
						gameScreen.state = 11;
					}
					break;

				case 10:
					if (!editing) {
						// Moving between fields wraps 0 to 4.
						if (GameCanvasBase.keyFlags == 1 && --nameRow < 0) {
							nameRow = 4;
						}
						if (GameCanvasBase.keyFlags == 2 && ++nameRow > 4) {
							nameRow = 0;
						}
					} else {
						// Up steps through the cycle space, 0 to 9, A to Z, then back to space.
						// Space + 1 is '!', replaced by '0'; '9' + 1 is ':', replaced by 'A'; 'Z'
						// + 1 passes 'Z' and becomes space.
						if (GameCanvasBase.keyFlags == 1) {
							char ch = (char) ((int) nameBuffers[nameRow].charAt(columnIndex) + 1);
							if (ch > 'Z') {
								ch = ' ';
							}
							if (ch == '!') {
								ch = '0';
							}
							if ((ch > '9') && (ch < 'A')) {
								ch = 'A';
							}
							// Strings cannot change, so the character is replaced through a char
							// array and a new String.
							char[] charname = nameBuffers[nameRow].toCharArray();
							charname[columnIndex] = ch;
							nameBuffers[nameRow] = new String(charname);
						}

						// Down walks the same cycle backwards. 'A' - 1 is '@', replaced by '9';
						// '0' - 1 is '/', replaced by space; space - 1 is code 31, replaced by
						// 'Z'.
						if (GameCanvasBase.keyFlags == 2) {
							char ch = (char) ((int) nameBuffers[nameRow].charAt(columnIndex) - 1);
							if ((ch < 'A') && (ch > '9')) {
								ch = '9';
							}
							if ((ch < '0') && (ch > ' ')) {
								ch = ' ';
							}
							if (ch == '\u001f') {
								ch = 'Z';
							}
							char[] charname = nameBuffers[nameRow].toCharArray();
							charname[columnIndex] = ch;
							nameBuffers[nameRow] = new String(charname);
						}

						if (GameCanvasBase.keyFlags == 4) {
							if (--columnIndex < 0) {
								columnIndex = 0;
							}
						}
						if (GameCanvasBase.keyFlags == 8) {
							if (++columnIndex > 7) {
								columnIndex = 7;
							}
						}
					}

					// Confirm trims trailing spaces: j searches from 7 down to 1 for the last
					// non-space, and the name keeps characters 0 to j, so "BOB     " saves "BOB".
					// If characters 1 to 7 are all spaces, the name keeps only character 0, even
					// when that is a space.
					if ((GameCanvasBase.keyFlags & 0x200) == 512) {
						int upScr = 0;
						for (int i = 0; i < 5; i++) {
							upScr = 0;
							for (int j = 7; j > 0; j--) {
								if (nameBuffers[i].charAt(j) != ' ') {
									upScr = j;
									break;
								}
							}
							game.playerNames[i] = nameBuffers[i].substring(0, upScr + 1);
						}

						// Editing stops, settings reopen and the names are saved before resetGame
						// resets the cursors.
						editing = false;
						screenState = 5;
						saveProgress();
						resetGame();
					}

					// Fire starts editing at column 0 or stops it.
					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16))) {
						if (!editing) {
							columnIndex = 0;
							editing = true;
						} else {
							editing = false;
						}
					}
					break;

				case 11:
					// The cursor wraps 0 to 12; rows 1 to 12 edit slotData rows 0 to 11.
					if (GameCanvasBase.keyFlags == 1) {
						slotCursor--;
						if (slotCursor < 0) {
							slotCursor = 12;
						}
					}
					if (GameCanvasBase.keyFlags == 2) {
						slotCursor++;
						if (slotCursor > 12) {
							slotCursor = 0;
						}
					}
					// Left on a row lowers its value, wrapping within -1 to 9. Left on the header
					// saves this page to column 0 of Game.itemSettings and opens screen 15 with
					// column 1. Row 1 goes back to itemSettings row 12 and row 0 to row 13,
					// undoing loadSlotData's swap.
					if (GameCanvasBase.keyFlags == 4) {
						if (slotCursor != 0) {
							slotData[slotCursor - 1][2]--;
							if (slotData[slotCursor - 1][2] < -1) {
								slotData[slotCursor - 1][2] = 9;
							}
						} else {
							screenState = 15;
							Game.itemSettings[12][0] = (byte) slotData[1][2];
							Game.itemSettings[13][0] = (byte) slotData[0][2];
							for (int k = 2; k < 12; k++) {
								Game.itemSettings[k][0] = (byte) slotData[k][2];
							}
							loadSlotData((byte) 2);
						}
					}
					// Right wraps 9 to -1. On the header it saves and opens screen 14 with column
					// 2, so right moves 11, 14, 15, 11 and left goes the other way.
					if (GameCanvasBase.keyFlags == 8) {
						if (slotCursor != 0) {
							slotData[slotCursor - 1][2]++;
							if (slotData[slotCursor - 1][2] > 9) {
								slotData[slotCursor - 1][2] = -1;
							}
						} else {
							screenState = 14;
							Game.itemSettings[12][0] = (byte) slotData[1][2];
							Game.itemSettings[13][0] = (byte) slotData[0][2];
							for (int k = 2; k < 12; k++) {
								Game.itemSettings[k][0] = (byte) slotData[k][2];
							}
							loadSlotData((byte) 1);
						}
					}

					// Confirm writes the page into Game.itemSettings, returns to settings and
					// stores everything through saveProgress.
					if ((GameCanvasBase.keyFlags & 0x200) == 512) {
						Game.itemSettings[12][0] = (byte) slotData[1][2];
						Game.itemSettings[13][0] = (byte) slotData[0][2];
						for (int k = 2; k < 12; k++) {
							Game.itemSettings[k][0] = (byte) slotData[k][2];
						}
						showSetupMenu();
						saveProgress();
					}
					break;

				case 12:
					// This screen saves on back; screen 13 returns without saving.
					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 5;
						saveProgress();
						resetGame();
					}
					break;

				case 13:
					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 5;
						resetGame();
					}
					break;

				case 14:
					if (GameCanvasBase.keyFlags == 1) {
						slotCursor--;
						if (slotCursor < 0) {
							slotCursor = 12;
						}
					}
					if (GameCanvasBase.keyFlags == 2) {
						slotCursor++;
						if (slotCursor > 12) {
							slotCursor = 0;
						}
					}
					// Values on this page wrap 0 to 5, matching the five-cell bar drawn with key
					// 0, and are stored in column 2.
					if (GameCanvasBase.keyFlags == 4) {
						if (slotCursor != 0) {
							slotData[slotCursor - 1][2]--;
							if (slotData[slotCursor - 1][2] < 0) {
								slotData[slotCursor - 1][2] = 5;
							}
						} else {
							screenState = 11;
							Game.itemSettings[12][2] = (byte) slotData[1][2];
							Game.itemSettings[13][2] = (byte) slotData[0][2];
							for (int k = 2; k < 12; k++) {
								Game.itemSettings[k][2] = (byte) slotData[k][2];
							}
							loadSlotData((byte) 0);
						}
					}
					if (GameCanvasBase.keyFlags == 8) {
						if (slotCursor != 0) {
							slotData[slotCursor - 1][2]++;
							if (slotData[slotCursor - 1][2] > 5) {
								slotData[slotCursor - 1][2] = 0;
							}
						} else {
							screenState = 15;
							Game.itemSettings[12][2] = (byte) slotData[1][2];
							Game.itemSettings[13][2] = (byte) slotData[0][2];
							for (int k = 2; k < 12; k++) {
								Game.itemSettings[k][2] = (byte) slotData[k][2];
							}
							loadSlotData((byte) 2);
						}
					}

					if ((GameCanvasBase.keyFlags & 0x200) == 512) {
						Game.itemSettings[12][2] = (byte) slotData[1][2];
						Game.itemSettings[13][2] = (byte) slotData[0][2];
						for (int k = 2; k < 12; k++) {
							Game.itemSettings[k][2] = (byte) slotData[k][2];
						}
						showSetupMenu();
						saveProgress();
					}
					break;

				case 15:
					if (GameCanvasBase.keyFlags == 1) {
						slotCursor--;
						if (slotCursor < 0) {
							slotCursor = 12;
						}
					}
					if (GameCanvasBase.keyFlags == 2) {
						slotCursor++;
						if (slotCursor > 12) {
							slotCursor = 0;
						}
					}
					// Values on this page wrap 0 to 9 and are stored in column 1.
					if (GameCanvasBase.keyFlags == 4) {
						if (slotCursor != 0) {
							slotData[slotCursor - 1][2]--;
							if (slotData[slotCursor - 1][2] < 0) {
								slotData[slotCursor - 1][2] = 9;
							}
						} else {
							screenState = 14;
							Game.itemSettings[12][1] = (byte) slotData[1][2];
							Game.itemSettings[13][1] = (byte) slotData[0][2];
							for (int k = 2; k < 12; k++) {
								Game.itemSettings[k][1] = (byte) slotData[k][2];
							}
							loadSlotData((byte) 1);
						}
					}
					if (GameCanvasBase.keyFlags == 8) {
						if (slotCursor != 0) {
							slotData[slotCursor - 1][2]++;
							if (slotData[slotCursor - 1][2] > 9) {
								slotData[slotCursor - 1][2] = 0;
							}
						} else {
							screenState = 11;
							Game.itemSettings[12][1] = (byte) slotData[1][2];
							Game.itemSettings[13][1] = (byte) slotData[0][2];
							for (int k = 2; k < 12; k++) {
								Game.itemSettings[k][1] = (byte) slotData[k][2];
							}
							loadSlotData((byte) 0);
						}
					}

					if ((GameCanvasBase.keyFlags & 0x200) == 512) {
						Game.itemSettings[12][1] = (byte) slotData[1][2];
						Game.itemSettings[13][1] = (byte) slotData[0][2];
						for (int k = 2; k < 12; k++) {
							Game.itemSettings[k][1] = (byte) slotData[k][2];
						}
						showSetupMenu();
						saveProgress();
					}
					break;

				case 16:
					if ((GameCanvasBase.keyFlags & 0x200) == 512) {
						screenState = 5;
						resetGame();
					}
					// saveProgress runs on every handled press here, not only on confirm.
					saveProgress();
					break;

				case 17:
					// Up stops at 0. Down has no limit here because paint pulls scrollPos back
					// when it runs past the text.
					if (GameCanvasBase.keyFlags == 1) {
						scrollPos--;
						if (scrollPos < 0) {
							scrollPos = 0;
						}
					}
					if (GameCanvasBase.keyFlags == 2) {
						scrollPos++;
					}

					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						scrollPos = 0;
						screenState = 1;
						resetGame();
					}
					break;

				case 18:
					if (GameCanvasBase.keyFlags == 1) {
						scrollOffset--;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					}
					if (GameCanvasBase.keyFlags == 2) {
						scrollOffset++;
					}
					// Changing page starts the new page from its first line.
					if (GameCanvasBase.keyFlags == 4) {
						scrollOffset = 0;
						listIndex--;
						if (listIndex < 0) {
							listIndex = 3;
						}
					}
					if (GameCanvasBase.keyFlags == 8) {
						scrollOffset = 0;
						listIndex++;
						if (listIndex > 3) {
							listIndex = 0;
						}
					}

					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						listIndex = 0;
						scrollOffset = 0;
						screenState = 1;
						resetGame();
					}
					break;

				case 19:
					// toggleIndex is changed inside the test, so it wraps 0 to 5 in one step.
					if (GameCanvasBase.keyFlags == 1 && --toggleIndex < 0) {
						toggleIndex = 5;
					}
					if (GameCanvasBase.keyFlags == 2 && ++toggleIndex > 5) {
						toggleIndex = 0;
					}

					// On a level row, left and right both flip that level's bit. On the player
					// box, left goes 15, 7, 3 and right goes 3, 7, 15, so the mask always holds
					// the lowest two to four bits.
					if (GameCanvasBase.keyFlags == 4) {
						if (toggleIndex < 5) {
							if ((Game.partyLevelMask & (1 << (toggleIndex))) == (1 << (toggleIndex))) {
								Game.partyLevelMask &= ~(1 << (toggleIndex));
							} else {
								Game.partyLevelMask |= (1 << (toggleIndex));
							}
						} else {
							if (Game.partyPlayerMask == 15) {
								Game.partyPlayerMask = 7;
							} else if (Game.partyPlayerMask == 7) {
								Game.partyPlayerMask = 3;
							}
						}
					}

					if (GameCanvasBase.keyFlags == 8) {
						if (toggleIndex < 5) {
							if ((Game.partyLevelMask & (1 << (toggleIndex))) == (1 << (toggleIndex))) {
								Game.partyLevelMask &= ~(1 << (toggleIndex));
							} else {
								Game.partyLevelMask |= (1 << (toggleIndex));
							}
						} else {
							if (Game.partyPlayerMask == 3) {
								Game.partyPlayerMask = 7;
							} else if (Game.partyPlayerMask == 7) {
								Game.partyPlayerMask = 15;
							}
						}
					}

					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 3;
						resetGame();
					}

					// Starting needs at least one level. sl counts the set player bits, so mask 7
					// gives 3 players; times start at -1 and scores at 0. partyLevel becomes the
					// lowest selected level: with levels 3 and 5 selected (mask 20), it stops at
					// 3.
					if (Game.partyLevelMask > 0) {
						if (((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512)) {
							int sl = 0;
							for (int i = 0; i < 4; i++) {
								if ((Game.partyPlayerMask & (1 << (i))) == (1 << (i))) {
									sl++;
								}
							}
							Game.playerTimes = new int[sl];
							Game.playerScores = new byte[sl];
							for (int i = 0; i < Game.playerTimes.length; i++) {
								Game.playerTimes[i] = -1;
								Game.playerScores[i] = 0;
							}
							Game.partyLevel = 1;
							for (int i = 0; i < 5; i++) {
								if ((Game.partyLevelMask & (1 << (Game.partyLevel - 1))) == (1 << (Game.partyLevel - 1))) {
									break;
								}
								Game.partyLevel++;
							}
							// startGame picks the round table or the final ranking.
							startGame();
						}
					}
					break;

				case 20:
					if ((GameCanvasBase.keyFlags & 0x100) == 256) {
						screenState = 3;
						resetGame();
					}

					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512))) {
						// Fire or confirm moves on to screen 9, which shows the party level to
						// play next.
						screenState = 9;
					}
					break;

				case 21:
					// After the final ranking, the party settings go back to their defaults.
					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512))) {
						screenState = 3;
						resetGame();
						initDefaults();
					}
					break;

				case 126:
					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512))) {
						screenState = 1;
						resetGame();
					}
					break;

				case 127:
					if ((((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512))) {
						// Here "FALSE" just closes the game; otherwise the link for Game.channel
						// opens before shutdown.
						if (GameCanvas.gameLinkBrowser.equals("FALSE")) {
							gameScreen.shutdown();
							break;
						}
						try {
							switch (Game.channel) {
								case 0:
									((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlEn);
									gameScreen.shutdown();
									break;

								case 1:
									((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlFr);
									gameScreen.shutdown();
									break;

								case 2:
									((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlIt);
									gameScreen.shutdown();
									break;

								case 3:
									((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlDe);
									gameScreen.shutdown();
									break;

								case 4:
									((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlEs);
									gameScreen.shutdown();
									break;
								default:
									((MIDlet) gameScreen.midlet).platformRequest(GameCanvas.gameUrlEn);
									gameScreen.shutdown();
									break;
							}
						} catch (Exception e) {
							gameScreen.shutdown();
						}
					}
					break;
			}
			// The press is consumed so that the next call waits for a new one.
			GameCanvasBase.keyPressed = 0;
		}
	}

	/**
	 * Returns to the settings screen with every cursor reset.
	 */
	private void showSetupMenu() {
		screenState = 5;
		resetGame();
	}

	/**
	 * Moves the focused slot to the next type whose bit is not in selectedMask, wrapping from 9 to
	 * 0, then releases the old type's bit and claims the new one unless it is 9. focusIndex is
	 * used here as a slot index, so it must be 0 to 3.
	 */
	private void cycleSlotUp() {
		// An empty slot (type 9) cannot take a type while all 9 units are assigned, because
		// isSetupValid gives every filled slot at least one unit.
		if (((Game.slotUnits[0] + Game.slotUnits[1] + Game.slotUnits[2] + Game.slotUnits[3]) == 9) && (Game.slotType[(focusIndex)] == 9)) {
			return;
		}

		boolean stop = false;
		int oldExc = Game.slotType[(focusIndex)];

		while (!stop) {
			if (++Game.slotType[(focusIndex)] > 9) {
				Game.slotType[(focusIndex)] = 0;
			}
			if ((selectedMask & (1 << (Game.slotType[(focusIndex)]))) != (1 << (Game.slotType[(focusIndex)]))) {
				selectedMask &= ~(1 << oldExc);
				if (Game.slotType[(focusIndex)] != 9) {
					selectedMask |= (1 << (Game.slotType[(focusIndex)]));
				}
				stop = true;
			}
		}
	}

	/**
	 * Same search as cycleSlotUp in the other direction, wrapping from 0 to 9.
	 */
	private void cycleSlotDown() {
		if (((Game.slotUnits[0] + Game.slotUnits[1] + Game.slotUnits[2] + Game.slotUnits[3]) == 9) && (Game.slotType[(focusIndex)] == 9)) {
			return;
		}

		boolean stop = false;
		int oldExc = Game.slotType[(focusIndex)];

		while (!stop) {
			if (--Game.slotType[(focusIndex)] < 0) {
				Game.slotType[(focusIndex)] = 9;
			}
			if ((selectedMask & (1 << (Game.slotType[(focusIndex)]))) != (1 << (Game.slotType[(focusIndex)]))) {
				selectedMask &= ~(1 << oldExc);
				if (Game.slotType[(focusIndex)] != 9) {
					selectedMask |= (1 << (Game.slotType[(focusIndex)]));
				}
				stop = true;
			}
		}
	}

	/**
	 * Puts every menu cursor and edit flag back to its start value and reseeds selectedMask from
	 * slot 0. Each mode's level then becomes its highest unlocked one: the loop keeps overwriting,
	 * so missionUnlocked 7 (bits 0 to 2) leaves missionLevel at 3. Challenge and mission check 12
	 * bits and campaign 20; a mode with no bits set keeps its level.
	 */
	public final void resetGame() {
		optionIndex = 0;
		modeIndex = 0;
		menuIndex = 0;
		settingsRow = 0;
		nameRow = 0;
		editing = false;
		columnIndex = 0;
		focusIndex = 0;
		toggleIndex = 0;
		selectMode = false;
		selectedMask = 0;
		selectedMask |= (1 << (Game.slotType[0]));
		for (int t = 0; t < 20; t++) {
			if (t < 12) {
				if ((Game.challengeUnlocked & (1 << (t))) == (1 << (t))) {
					Game.challengeLevel = (byte) (t + 1);
				}
				if ((Game.missionUnlocked & (1 << (t))) == (1 << (t))) {
					Game.missionLevel = (byte) (t + 1);
				}
			}
			if ((Game.campaignUnlocked & (1 << (t))) == (1 << (t))) {
				Game.campaignLevel = (byte) (t + 1);
			}
		}
		// In campaign mode, the slots are rebuilt for the level just picked.
		if (Game.campaignMode) {
			Game.resetLevel();
			loadSlotLayout();
		}

		// Restarts the blink so that the new screen begins on a full 100 ms phase.
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Checks and adjusts the custom setup: filled slots (type below 9) get at least 1 unit and
	 * empty ones 0. The setup is valid with at least two filled slots, at least one team change
	 * between consecutive filled slots (that is, not all on one team), and at least one slot of
	 * type 0 to 3. Teams 0, 0, 1 give two runs and pass; teams 2, 2, 2 fail.
	 */
	private boolean isSetupValid() {
		boolean valid = true;
		int tmpSlots = 0;
		int tmpColors = 0;
		int tmpLv1 = 0;
		int lastColor = -1;
		for (int i = 0; i < 4; i++) {
			if (Game.slotType[i] < 9) {
				if (Game.slotUnits[i] < 1) {
					Game.slotUnits[i] = 1;
				}
			} else {
				Game.slotUnits[i] = 0;
			}
			if (Game.slotType[i] < 9) {
				tmpSlots++;
				if (Game.slotTeam[i] != lastColor) {
					tmpColors++;
					lastColor = Game.slotTeam[i];
				}
			}
		}

		for (int i = 0; i < 4; i++) {
			if (Game.slotType[i] < 4) {
				tmpLv1++;
			}
		}

		if (tmpSlots < 2) {
			valid = false;
		}

		if (tmpColors < 2) {
			valid = false;
		}

		if (tmpLv1 == 0) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Box with a grey outer edge, a black inner edge and a fill starting 2 pixels in. w and h are
	 * the outer rectangle's size as passed to drawRect.
	 */
	private static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(9211020);
		g.drawRect(x, y, w, h);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(5910339);
		g.fillRect(x + 2, y + 2, w - 3, h - 3);
	}

	/**
	 * Adds the frame time to frameCounter and resets it to 0 once it reaches 100. Sprites move
	 * only on a frame where that reset happened and the game is not paused, so with 25 ms frames
	 * they step on every fourth paint. A sprite past screenWidth + 10 re-enters at x -50, and one
	 * past -50 re-enters at the right edge, each time at a new random height.
	 */
	private void drawEntities(Graphics g) {
		frameCounter += gameScreen.frameTime;

		if (frameCounter >= 100) {
			frameCounter = 0;
		}

		for (int i = 0; i < entities.length; i++) {
			if (frameCounter == (0) && !GameCanvas.isPaused) {
				entities[i][0] += entities[i][2];
				if (entities[i][0] > gameScreen.screenWidth + 10) {
					entities[i][0] = -50;
					entities[i][1] = game.randomRange(0, gameScreen.screenHeight - 20);
				}
				if (entities[i][0] < -50) {
					entities[i][0] = gameScreen.screenWidth + 10;
					entities[i][1] = game.randomRange(0, gameScreen.screenHeight - 20);
				}
			}
			int type;
			// Even-numbered sprites use frame 1 and odd ones frame 0.
			type = (i % 2 == 0) ? 1 : 0;
			int x = entities[i][0];
			int y = entities[i][1];
			Game.backgroundSprites.paintClipped(g, type, x, y);
		}
	}

	/**
	 * Draws one setting as a bar styled by the page key passed in color. Key 0 is 44 pixels with 5
	 * cells of barSprite0, key 1 is 40 pixels with 9 cells of barSprite1, and key 2 is 49 pixels
	 * with 9 cells of barSprite2. Cells below health use frame 1 and the rest frame 0, so health 3
	 * fills three cells; health -1 draws the off marker instead. A selected bar gets arrows on
	 * both sides and a yellow outline that blinks to grey.
	 */
	private void drawCell(Graphics g, int x, int y, byte health, byte color, boolean selected) {
		SpriteSheet ss = Game.barSprite1;
		int szx = 0;
		int cycles = 0;
		int color2 = 0;
		switch (color) {
			case 0:
				szx = 44;
				color2 = 5025348;
				ss = Game.barSprite0;
				cycles = 5;
				break;

			case 1:
				szx = 40;
				color2 = 2391732;

				ss = Game.barSprite1;
				cycles = 9;
				break;

			case 2:
				szx = 49;
				color2 = 2391732;

				ss = Game.barSprite2;
				cycles = 9;
				break;
		}
		g.setColor(color2);
		g.fillRect(x + 1, y, szx - 2, 13);

		for (int k = 0; k < cycles; k++) {
			if (health == -1) {
				g.setColor(36, 126, 180);
				g.fillRect(x + 1, y, szx - 2, 13);
				Game.offMarker.paintImage(g, x + 11, y + 2);
				if (selected) {
					Game.arrows.paintClipped(g, 3, x + szx + 2, y);
					Game.arrows.paintClipped(g, 2, x - 26, y);
				}
			} else {
				if (k < health) {
					ss.paintClipped(g, 1, x + k * (ss.cellWidth) + 2, y);
				} else {
					ss.paintClipped(g, 0, x + k * (ss.cellWidth) + 2, y);
				}
				if (selected) {
					Game.arrows.paintClipped(g, 3, x + szx + 2, y);
					Game.arrows.paintClipped(g, 2, x - 28, y);
				}
			}
		}

		if (selected) {
			if (cursorVisible) {
				g.setColor(16776960);
			} else {
				g.setColor(140, 140, 140);
			}
		} else {
			g.setColor(140, 140, 140);
		}
		g.drawRect(x, y, szx - 1, 13);
	}

	/** Fills slotData with icon offsets and the values of one settings column. */
	private void loadSlotData(byte key) {
		// Key 0 reads column 0, key 1 column 2 and key 2 column 1, the same columns that screens
		// 11, 14 and 15 write back. Rows 0 and 1 take itemSettings rows 13 and 12, and rows 2 to
		// 11 take the rows of the same number. The first two values of each row are pixel offsets
		// into Game.itemIcons.
		int column = 0;
		switch (key) {
			case 0:
				column = 0;
				break;

			case 1:
				column = 2;
				break;

			case 2:
				column = 1;
				break;
		}
		slotData[0][0] = 2;
		slotData[0][1] = 2;
		slotData[0][2] = Game.itemSettings[13][column];
		slotData[1][0] = 2;
		slotData[1][1] = 47;
		slotData[1][2] = Game.itemSettings[12][column];
		slotData[2][0] = 32;
		slotData[2][1] = 2;
		slotData[2][2] = Game.itemSettings[2][column];
		slotData[3][0] = 32;
		slotData[3][1] = 17;
		slotData[3][2] = Game.itemSettings[3][column];
		slotData[4][0] = 77;
		slotData[4][1] = 47;
		slotData[4][2] = Game.itemSettings[4][column];
		slotData[5][0] = 17;
		slotData[5][1] = 92;
		slotData[5][2] = Game.itemSettings[5][column];
		slotData[6][0] = 17;
		slotData[6][1] = 32;
		slotData[6][2] = Game.itemSettings[6][column];
		slotData[7][0] = 47;
		slotData[7][1] = 32;
		slotData[7][2] = Game.itemSettings[7][column];
		slotData[8][0] = 62;
		slotData[8][1] = 32;
		slotData[8][2] = Game.itemSettings[8][column];
		slotData[9][0] = 2;
		slotData[9][1] = 62;
		slotData[9][2] = Game.itemSettings[9][column];
		slotData[10][0] = 62;
		slotData[10][1] = 77;
		slotData[10][2] = Game.itemSettings[10][column];
		slotData[11][0] = 77;
		slotData[11][1] = 77;
		slotData[11][2] = Game.itemSettings[11][column];
		// Rows 12 to 17 get -2 so that drawSlotMenu skips them.
		slotData[12][2] = -2;
		slotData[13][2] = -2;
		slotData[14][2] = -2;
		slotData[15][2] = -2;
		slotData[16][2] = -2;
		slotData[17][2] = -2;
	}

	/**
	 * Same selection reset as resetGame, but it leaves the cursors and blink timer alone. It turns
	 * selectMode off, reseeds selectedMask from slot 0 and moves each mode to its highest unlocked
	 * level.
	 */
	private void resetSelection() {
		selectMode = false;
		selectedMask = 0;
		selectedMask |= (1 << (Game.slotType[0]));
		for (int t = 0; t < 20; t++) {
			if (t < 12) {
				if ((Game.challengeUnlocked & (1 << (t))) == (1 << (t))) {
					Game.challengeLevel = (byte) (t + 1);
				}
				if ((Game.missionUnlocked & (1 << (t))) == (1 << (t))) {
					Game.missionLevel = (byte) (t + 1);
				}
			}
			if ((Game.campaignUnlocked & (1 << (t))) == (1 << (t))) {
				Game.campaignLevel = (byte) (t + 1);
			}
		}
	}

	private void drawSlotMenu(Graphics g, byte key) {
		final int sw = gameScreen.screenWidth;

		g.setColor(6750208);
		g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

		String s = Game.texts[21];
		Game.titleFont.drawText(g, s, (sw >> 1) - (Game.titleFont.measureText(s) >> 1), 4);

		String str;
		// With the cursor on the header, the arrows around the title switch between one and two
		// spaces of padding with the blink; on any other row they keep two.
		if (slotCursor == 0) {
			if (cursorVisible) {
				str = "< " + Game.texts[(72 + key)] + " >";
			} else {
				str = "<  " + Game.texts[(72 + key)] + "  >";
			}
		} else {
			str = "<  " + Game.texts[(72 + key)] + "  >";
		}

		Game.titleFont.drawText(g, str, (sw >> 1) - (Game.titleFont.measureText(str) >> 1), 24);

		// The left column shows slotData rows 0 to 7 at x 20, and the right column rows 8 to 16 at
		// x 100, 17 pixels per row. Rows holding -2 are skipped, so with loadSlotData's rows the
		// right column shows 8 to 11. Each icon is cut out by clipping to 16 by 16 and drawing the
		// sheet shifted by the row's offsets. Row i is selected when slotCursor is i + 1.
		for (int i = 0; i < 8; i++) {
			if (slotData[i][2] == -2) {
				continue;
			}
			g.setClip(20, 44 + i * 17, 16, 16);
			g.drawImage(Game.itemIcons, 20 - slotData[i][0], 44 + i * 17 - slotData[i][1], Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);
			if (slotCursor == i + 1) {
				drawCell(g, 40, 44 + i * 17 + 1, (byte) slotData[i][2], key, true);
			} else {
				drawCell(g, 40, 44 + i * 17 + 1, (byte) slotData[i][2], key, false);
			}
		}

		for (int i = 8; i < 17; i++) {
			if (slotData[i][2] == -2) {
				continue;
			}

			g.setClip(100, 44 + (i - 8) * 17, 16, 16);
			g.drawImage(Game.itemIcons, 100 - slotData[i][0], 44 + (i - 8) * 17 - slotData[i][1], Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);
			if (slotCursor == i + 1) {
				drawCell(g, 120, 44 + (i - 8) * 17 + 1, (byte) slotData[i][2], key, true);
			} else {
				drawCell(g, 120, 44 + (i - 8) * 17 + 1, (byte) slotData[i][2], key, false);
			}
		}

		game.drawConfirmKey(g);
	}

	/**
	 * Flips both blink flags once at least 100 ms have passed since lastTime. paint calls it once
	 * per frame, so a slow frame flips only once however long it took.
	 */
	private void updateBlink() {
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - lastTime;

		if (elapsed >= 100) {
			lastTime = System.currentTimeMillis();

			cursorVisible = !cursorVisible;
			altBlink = !altBlink;
		}
	}

	/**
	 * Pause overlay: the background colour, Game.texts[119] centred, and Game.texts[120] at the
	 * bottom right, 5 pixels from the edge.
	 */
	private void drawMessage(Graphics g) {
		g.setColor(92, 81, 186);
		g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

		game.drawText(g, gameScreen.screenWidth >> 1, gameScreen.screenHeight >> 1, Game.texts[119], 16777215, true);

		String str = Game.texts[120];
		game.drawText(g, gameScreen.screenWidth - Game.smallFont.measureText(str) - 5, gameScreen.screenHeight - 14, str, 16777215, false);
	}

	/**
	 * A failure in saveSettings is ignored, so the menu carries on with the settings unsaved.
	 */
	private void saveProgress() {
		try {
			game.saveSettings();
		} catch (Exception e) {}
	}

	/**
	 * Sets the four slots for Game.campaignLevel 1 to 20 from four tables indexed by level - 1.
	 * Slot 0 is type 0 on team 0; slots 1 to 3 are types 4, 5 and 6 on team 1 with the listed
	 * counts. A zero count leaves that slot as it was, and every call in this class comes right
	 * after Game.resetLevel(). Level 17 gives 3, 2, 3 and 1 units, 9 in all.
	 */
	private void loadSlotLayout() {
		final byte[] charges1 = {
			4, 4, 3, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 2, 2
		};
		final byte[] charges2 = {
			1, 2, 1, 3, 2, 1, 3, 2, 1, 2, 2, 2, 2, 2, 1, 3, 2, 2, 2, 3
		};
		final byte[] charges3 = {
			0, 0, 1, 0, 1, 2, 0, 2, 1, 1, 2, 1, 1, 2, 3, 2, 3, 3, 3, 3
		};
		final byte[] charges4 = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4
		};

		Game.slotType[0] = 0;
		Game.slotUnits[0] = charges1[Game.campaignLevel - 1];
		Game.slotTeam[0] = 0;
		if (charges2[Game.campaignLevel - 1] > 0) {
			Game.slotType[1] = 4;
			Game.slotUnits[1] = charges2[Game.campaignLevel - 1];
			Game.slotTeam[1] = 1;
		}
		if (charges3[Game.campaignLevel - 1] > 0) {
			Game.slotType[2] = 5;
			Game.slotUnits[2] = charges3[Game.campaignLevel - 1];
			Game.slotTeam[2] = 1;
		}
		if (charges4[Game.campaignLevel - 1] > 0) {
			Game.slotType[3] = 6;
			Game.slotUnits[3] = charges4[Game.campaignLevel - 1];
			Game.slotTeam[3] = 1;
		}
	}

	/**
	 * Mission slots for Game.missionLevel 1 to 12: slot 0 is type 0, and the others are types 4, 5
	 * and 6 with per-level counts. Teams are not set here, and slots a level does not list keep
	 * what Game.resetLevel() left just before. Level 8 fills all four slots with 3, 2, 2 and 2
	 * units.
	 */
	private void setDefaultSlots() {
		switch ((Game.missionLevel) - 1) {
			case 0:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 3;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 3;
				break;

			case 1:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 3;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 2;
				Game.slotType[2] = 5;
				Game.slotUnits[2] = 2;
				break;

			case 2:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 3;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 1;
				Game.slotType[2] = 5;
				Game.slotUnits[2] = 2;
				break;

			case 3:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 2;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 2;
				Game.slotType[2] = 5;
				Game.slotUnits[2] = 2;
				break;

			case 4:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 2;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 4;
				break;

			case 5:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 2;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 2;
				Game.slotType[2] = 5;
				Game.slotUnits[2] = 2;
				break;

			case 6:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 3;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 4;
				break;

			case 7:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 3;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 2;
				Game.slotType[2] = 5;
				Game.slotUnits[2] = 2;
				Game.slotType[3] = 6;
				Game.slotUnits[3] = 2;
				break;

			case 8:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 3;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 1;
				Game.slotType[2] = 5;
				Game.slotUnits[2] = 2;
				Game.slotType[3] = 6;
				Game.slotUnits[3] = 3;
				break;

			case 9:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 2;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 3;
				Game.slotType[2] = 5;
				Game.slotUnits[2] = 3;
				break;

			case 10:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 2;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 3;
				Game.slotType[2] = 5;
				Game.slotUnits[2] = 3;
				break;

			case 11:
				Game.slotType[0] = 0;
				Game.slotUnits[0] = 2;
				Game.slotType[1] = 4;
				Game.slotUnits[1] = 1;
				Game.slotType[2] = 5;
				Game.slotUnits[2] = 2;
				Game.slotType[3] = 6;
				Game.slotUnits[3] = 2;
				break;
		}
	}

	/**
	 * Resets the level, then shows the round table (screen 20) when Game.nextPartyLevel() returns
	 * 0 and the final ranking (screen 21) otherwise.
	 */
	public final void startGame() {
		Game.resetLevel();
		screenState = (Game.nextPartyLevel() == 0) ? 20 : 21;
	}

	/**
	 * Bubble sort of {index, score} rows by score, highest first, done in place; the array passed
	 * in is also returned. Only a strictly greater score swaps, so ties keep their order, and a
	 * pass without swaps ends the sort early. Rows (0,1), (1,3), (2,3) become (1,3), (2,3), (0,1).
	 */
	private static byte[][] sortRows(byte[][] rows) {
		boolean swapp = true;
		int rowsCount = rows.length;
		for (int j = 1; (j <= rowsCount) && (swapp == true); j++) {
			swapp = false;
			for (int i = 0; i < rowsCount - 1; i++) {
				if (rows[i + 1][1] > rows[i][1]) {
					byte cTemp1 = rows[i][1];
					byte cTemp2 = rows[i][0];
					rows[i][1] = rows[i + 1][1];
					rows[i][0] = rows[i + 1][0];
					rows[i + 1][1] = cTemp1;
					rows[i + 1][0] = cTemp2;
					swapp = true;
				}
			}
		}
		return rows;
	}

	/**
	 * Draws 20 pixels above y. Callers pass the screen height, so labels sit just above the bottom
	 * edge.
	 */
	private void drawLabel(Graphics g, String text, int x, int y) {
		Game.titleFont.drawText(g, text, x, y - 20);
	}

}
