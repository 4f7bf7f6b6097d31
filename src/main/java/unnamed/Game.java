/*
 * Nearly all the game's state is static and shared, while the instance owns the loader, the random
 * source, sound, puffs, terrain and the team sheets. Each call to update does one load step:
 * loadStage chooses a sequence of ten steps that each load a batch of images and sheets, and after
 * step 9 the canvas moves to state 2. The constructor reads the names, resets the options and
 * opens and closes the record store, ignoring any failure. saveSettings, readRecords and
 * createDefaultRecord use record 1: five names, fourteen 3-byte weapon rows and three unlock
 * masks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared state: assets, texts, the menu's line-up and options, the battle's players
 * and counters, and the saved progress (names, weapon settings and unlocks) in the record store.
 */
public final class Game extends PersistentStore {
	// Sound, pause and variant
	public static boolean soundEnabled;
	public static long totalPauseMs;
	public static int variant;
	public static int selection;

	// Start-up and language menu
	public static Image logoImage;
	public static Image splashImage0;
	public static Image splashImage1;
	public static Image splashImage2;
	public static Image[] languageIcons;
	public static SpriteSheet menuLabelBackground;
	public static SpriteSheet menuItemLabels;
	public static SpriteSheet particleSheet;
	public static Object disposableResource1;
	public static Object disposableResource2;
	public static Object disposableResource3;
	public static SpriteSheet soundOnOffSprite;
	public static SpriteSheet soundNoteSprite;
	/** The language menu's pick, 0..4: en, fr, it, de, es. */
	public static int menuSelection;
	/** The chosen language, which also picks the promo link. */
	public static int channel;

	// Texts and fonts
	public static String[] texts;
	public static String[] itemNames;
	public static String[] creditLines;
	public static SpriteSheet titleFont;
	public static SpriteSheet smallFont;

	// Menu art
	public static SpriteSheet menuIcons;
	public static SpriteSheet menuCursor;
	public static SpriteSheet menuLock;
	public static SpriteSheet settingsButtons;
	public static SpriteSheet settingsLock;
	public static SpriteSheet arrows;
	public static SpriteSheet unitSprites;
	public static SpriteSheet backgroundSprites;
	public static SpriteSheet barSprite0;
	public static SpriteSheet barSprite1;
	public static SpriteSheet barSprite2;
	public static SpriteSheet offMarker;
	public static Image promoImage;
	public static Image promoScreen;
	public static Image checkImage;
	public static Image unitIcon;
	public static Image scoreIcon;
	public static Image itemIcons;
	public static Image backdrop0;
	public static Image backdrop1;
	public static Image backdrop2;
	public static Image backdrop3;
	public static Image[] mapOptionImages;
	public static Image[] optionIcons;

	// Battle art
	public static Backdrop backdrop;
	public static Image hudBar;
	public static Image spinner;
	public static Image cellSheet;
	public static Image iconBase0;
	public static Image iconBase1;
	public static Image iconBase2;
	public static Image iconBase3;
	public static Image iconImage;
	public static SpriteSheet cursorSprite;
	public static SpriteSheet lockIcon;
	public static SpriteSheet stunSprite;
	public static SpriteSheet crateDropSprite;
	public static SpriteSheet weaponCrateSprite;
	public static SpriteSheet toolCrateSprite;
	public static SpriteSheet healthCrateSprite;
	public static Object sceneRoot;

	// Unit animation: frames of the unit sheet for each state
	public static final byte[] idleFrames = { 0 };
	public static final byte[] moveFrames = { 1, 2, 3, 4, 5, 6 };
	public static final byte[] restFrames = { 7, 8, 9 };
	public static final byte[] walkFrames = { 1, 2, 3, 4, 5, 6, 5, 4 };
	public static final byte[] attackFrames = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 18, 17, 16, 15 };
	public static final byte[] hitFrames = { 7, 8, 9, 8 };
	public static final byte[] deathFrames = { 26, 27, 28, 29, 30, 31, 31, 31 };
	public static final byte[] sleepFrames = { 0, 0, 7, 7, 0, 0, 7, 7 };
	public static final byte[] flatFrames = { 26, 27, 28 };

	// Physics, 12-bit fixed point
	public static int gravity = 300 << 12;
	/** Physics sub-steps per second of game time: 1 / maxSubStep. */
	public static int subStepsPerSecond = (4096 << 12) / 280;
	/**
	 * The longest physics sub-step in seconds (280 = 0.068 s). The computer's walk test moves at
	 * 30 px/s, one whole pixel a sub-step, so a sub-step must not fall below 1/30 s.
	 */
	public static int maxSubStep = 280;
	/**
	 * 3277 / 4096 is 0.8 in fixed point.
	 */
	public static int dampingFactor = 3277;
	/**
	 * Blast fall-off in pixels. It is negative so that ObjectManager's damage, reach / (1 - d *
	 * hitW / (2 * blastFalloff)) at d pixels, falls from a blast's (negative) reach at its centre to
	 * about half of it 20, 12 and 9 px out for the small, medium and large blast.
	 */
	public static int blastFalloff = -300 << 12;

	// Modes, levels and unlocks; bit L-1 of a mask makes level L playable
	public static boolean challengeMode;
	public static boolean missionMode;
	public static boolean campaignMode;
	public static boolean partyMode;
	public static byte challengeLevel = 1;
	public static byte missionLevel = 1;
	public static byte campaignLevel = 1;
	public static int challengeUnlocked = 1;
	public static int missionUnlocked = 1;
	public static int campaignUnlocked = 1;

	// Party
	public static int partyLevel = 1;
	public static int partyLevelMask;
	public static int partyPlayerMask;
	public static int partyRound;
	public static int[] playerTimes = new int[2];
	public static byte[] playerScores = new byte[2];
	public static int currentPlayer;

	// Line-up: per slot type 0..3 human, 4..8 computer, 9 empty; team 0..3; units
	public static int[] slotType = new int[4];
	public static int[] slotTeam = new int[4];
	public static int[] slotUnits = new int[4];
	public static boolean mapOption;
	/** Seconds per turn option 0..5. */
	public static int turnTimeIndex = 3;
	/** Match clock option 0..5. */
	public static int matchTimeIndex = 5;
	/** Unit energy option 0..2. */
	public static int energyIndex;
	public static int backdropIndex;
	/** Per weapon row: starting stock (-1 unlimited), rounds before it unlocks, crate weight. */
	public static byte[][] itemSettings = new byte[14][3];
	public static final int[] teamColors = { 0xff3030, 0x3070ff, 0x30d030, 0xffe020 };

	// Battle state
	public static Player[] players = new Player[4];
	public static int playerCount;
	public static int pendingSelect;
	public static int targetsDown;
	public static boolean lockedTurn;
	public static boolean floodUsed;
	public static boolean jetPackUsed;
	/** The grid's starting choice: the bazooka. */
	public static byte defaultType = 7;
	public static int elapsedTurns;
	public static int landscapeShape;
	public static int musicSlot;
	public static String subtitle;
	public static int[] teamCounts = new int[4];
	public static long lastTickMs;
	public static boolean soundWasOn;
	public static int gold;
	public static boolean quickBuild;

	/**
	 * The itemSettings row of each weapon type 0..48. The settings pages show rows 13, 12, 2..11
	 * with the grid icons of types 0, 21, 2, 9, 26, 43, 15, 17, 18, 28, 39 and 40; the rows the
	 * menu does not edit are the unlimited basics, 0 the bazooka (7) and 1 the grenade (14). -1
	 * marks a type that only crates bring: it starts with none and unlocks and drops by row 0.
	 */
	public static final byte[] typeRows = {
		13, -1, 2, -1, -1, -1, -1, 0, -1, 3, -1, -1, -1, -1,
		1, 6, -1, 7, 8, -1, -1, 12, -1, -1, -1, -1, 4, -1,
		9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10, 11, -1,
		-1, 5, -1, -1, -1, -1, -1
	};
	private static final String[] languages = { "en", "fr", "it", "de", "es" };

	// Instance state
	private GameCanvas canvas;
	private Random random = new Random();
	public int loadStage;
	public int transitionStep;
	public CollisionMap collisionMap;
	public SoundManager soundManager;
	public Events events;
	public Building[] buildings = new Building[0];
	public String[] playerNames;
	public SpriteSheet selectionFrame;
	/** The unit sheet of each team. */
	public SpriteSheet[] unitKinds;

	public Game(GameCanvas canvas, String storeName) {
		super(storeName);
		this.canvas = canvas;
		soundManager = new SoundManager();
		soundManager.init();
		events = new Events(this);
		playerNames = readLines("/res/names.txt");
		resetSettings();
		resetLevel();
		try {
			open(true);
			close();
		} catch (Exception ex) {
		}
		logoImage = loadImage("logo.png");
		smallFont = loadFont("font_small.png", 8, 5);
		arrows = new SpriteSheet(canvas, this, "arrows.png", 4, 1);
	}

	private void resetSettings() {
		for (int row = 0; row < itemSettings.length; row++) {
			// Rows 0 and 1 start unlimited (-1), rows 2 to 5 with 5 each and rows 6 to 13 with 2
			// each.
			itemSettings[row][0] = (byte) (row < 2 ? -1 : row < 6 ? 5 : 2);
			// Shift binds after the subtraction: row 6 unlocks after 0 rounds, rows 7 and 8 after
			// 1, and so on to row 13 after 4.
			itemSettings[row][1] = (byte) (row < 6 ? 0 : row - 5 >> 1);
			// Rows 0 and 1 get crate weight 1, the others 3.
			itemSettings[row][2] = (byte) (row < 2 ? 1 : 3);
		}
		challengeUnlocked = 1;
		missionUnlocked = 1;
		campaignUnlocked = 1;
	}

	/**
	 * Loads one step a call for the screen that follows loadStage, moving the loading bar, and
	 * hands on to state 2 once everything is loaded. Once the three stages are loaded (loadStage
	 * 3, as in battle) there is nothing left to do.
	 */
	public final void update() {
		// Any loadStage other than 0, 1 or 2 returns at once, without moving the bar or the step.
		switch (loadStage) {
			case 0:
				loadLanguageMenu(transitionStep);
				break;
			case 1:
				loadSplashes(transitionStep);
				break;
			case 2:
				loadGame(transitionStep);
				break;
			default:
				return;
		}
		// Ten calls advance the bar ten times by 10. After step 9, transitionStep reaches 10 and
		// the canvas changes state. transitionStep is not reset here.
		transitionStep++;
		canvas.progressBar.advance(10);
		if (transitionStep > 9) {
			canvas.progressBar.complete();
			canvas.state = 2;
		}
	}

	private void loadLanguageMenu(int step) {
		switch (step) {
			case 0:
				languageIcons = new Image[5];
				for (int i = 0; i < 5; i++) {
					languageIcons[i] = loadImage("lang_" + languages[i] + ".png");
				}
				disposableResource1 = languageIcons;
				break;
			case 1:
				selectionFrame = new SpriteSheet(canvas, this, "lang_frame.png");
				menuLabelBackground = new SpriteSheet(canvas, this, "lang_label_bg.png", 1, 1);
				disposableResource2 = menuLabelBackground;
				break;
			case 2:
				menuItemLabels = new SpriteSheet(canvas, this, "lang_labels.png", 5, 1);
				particleSheet = new SpriteSheet(canvas, this, "particles.png", 8, 1);
				disposableResource3 = particleSheet;
				break;
		}
	}

	private void loadSplashes(int step) {
		switch (step) {
			case 0:
				splashImage0 = loadImage("splash0.png");
				break;
			case 1:
				splashImage1 = loadImage("splash1.png");
				break;
			case 2:
				splashImage2 = loadImage("splash2.png");
				break;
		}
	}

	private void loadGame(int step) {
		switch (step) {
			case 0:
				titleFont = loadFont("font_title.png", 12, 7);
				break;
			case 1:
				menuIcons = new SpriteSheet(canvas, this, "menu_icons.png", 11, 1);
				menuCursor = new SpriteSheet(canvas, this, "menu_cursor.png", 1, 1);
				menuLock = new SpriteSheet(canvas, this, "menu_lock.png", 2, 1);
				settingsButtons = new SpriteSheet(canvas, this, "settings_buttons.png", 1, 4);
				settingsLock = new SpriteSheet(canvas, this, "settings_lock.png", 1, 1);
				break;
			case 2:
				unitSprites = new SpriteSheet(canvas, this, "unit_icons.png", 2, 1);
				backgroundSprites = new SpriteSheet(canvas, this, "menu_clouds.png", 2, 1);
				barSprite0 = new SpriteSheet(canvas, this, "bar8.png", 2, 1);
				barSprite1 = new SpriteSheet(canvas, this, "bar4.png", 2, 1);
				barSprite2 = new SpriteSheet(canvas, this, "bar5.png", 2, 1);
				offMarker = new SpriteSheet(canvas, this, "off.png");
				break;
			case 3:
				promoImage = loadImage("promo_icon.png");
				promoScreen = loadImage("promo.png");
				checkImage = loadImage("check.png");
				unitIcon = loadImage("unit_icon.png");
				scoreIcon = loadImage("score_icon.png");
				itemIcons = loadImage("item_icons.png");
				break;
			case 4:
				backdrop0 = loadImage("backdrop0.png");
				backdrop1 = loadImage("backdrop1.png");
				backdrop2 = loadImage("backdrop2.png");
				backdrop3 = loadImage("backdrop3.png");
				backdrop = new Backdrop(canvas, new Image[] { backdrop0, backdrop1, backdrop2, backdrop3 });
				mapOptionImages = new Image[] { loadImage("map_option0.png"), loadImage("map_option1.png") };
				break;
			case 5:
				optionIcons = new Image[18];
				for (int i = 0; i < optionIcons.length; i++) {
					optionIcons[i] = loadImage("option" + i + ".png");
				}
				break;
			case 6:
				hudBar = loadImage("hud_bar.png");
				spinner = loadImage("spinner.png");
				cellSheet = loadImage("weapon_grid.png");
				iconBase0 = loadImage("aim0.png");
				iconBase1 = loadImage("aim1.png");
				iconBase2 = loadImage("aim2.png");
				iconBase3 = loadImage("aim3.png");
				iconImage = iconBase0;
				break;
			case 7:
				cursorSprite = new SpriteSheet(canvas, this, "cursor.png", 4, 1);
				lockIcon = new SpriteSheet(canvas, this, "lock.png", 1, 1);
				stunSprite = new SpriteSheet(canvas, this, "stun.png", 8, 1);
				crateDropSprite = new SpriteSheet(canvas, this, "crate_drop.png", 8, 1);
				weaponCrateSprite = new SpriteSheet(canvas, this, "crate_weapon.png", 1, 1);
				toolCrateSprite = new SpriteSheet(canvas, this, "crate_tool.png", 1, 1);
				healthCrateSprite = new SpriteSheet(canvas, this, "crate_health.png", 1, 1);
				break;
			case 8:
				unitKinds = new SpriteSheet[4];
				for (int i = 0; i < unitKinds.length; i++) {
					// 32 cells per team, enough for the highest unit frame used, 31 in
					// deathFrames.
					unitKinds[i] = new SpriteSheet(canvas, this, "unit" + i + ".png", 32, 1);
				}
				break;
			case 9:
				creditLines = readLines("/res/credits.txt");
				break;
		}
	}

	/** Loads the texts and item names of the language picked in the language menu. */
	public final void applyMenuSelection() {
		// The language picked (0..4) indexes languages, so choice 1 reads texts_fr.txt and
		// items_fr.txt.
		channel = menuSelection;
		texts = readLines("/res/texts_" + languages[channel] + ".txt");
		itemNames = readLines("/res/items_" + languages[channel] + ".txt");
	}

	/** The language menu's confirm-key hint: the right arrow in the bottom right corner. */
	public final void paintOverlay(Graphics g) {
		// Cell 3 of the four-cell arrow strip is drawn inset 4 px from the bottom-right corner.
		arrows.paintClipped(g, 3, canvas.screenWidth - arrows.cellWidth - 4, canvas.screenHeight - arrows.cellHeight - 4);
	}

	private Image loadImage(String name) {
		try {
			return Image.createImage("/res/" + name);
		} catch (Exception ex) {
			// A missing or unreadable image gives null. Backdrop, for example, checks for null and
			// draws only the sky.
			return null;
		}
	}

	/**
	 * A bitmap font whose glyphs run from char 32 to 255 in a strip that wraps at the image width.
	 * Narrow characters get a narrower cell.
	 */
	private SpriteSheet loadFont(String name, int lineHeight, int width) {
		SpriteSheet font = new SpriteSheet(canvas, this, name);
		// 224 widths cover the characters 32 to 255, indexed by char - 32.
		byte[] widths = new byte[224];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = (byte) width;
		}
		String narrow = " .,:;!'il1()[]";
		for (int i = 0; i < narrow.length(); i++) {
			// Narrow characters are 2 px narrower, so the small font's 5 becomes 3.
			widths[narrow.charAt(i) - 32] = (byte) (width - 2);
		}
		font.setClipTable(widths, lineHeight);
		font.charSpacing = 1;
		return font;
	}

	/** Reads a UTF-8 text resource, one entry a line. */
	private String[] readLines(String name) {
		Vector lines = new Vector();
		try {
			// getResourceAsStream gives null for a missing resource; the read then throws, the
			// catch swallows it, and the result is an empty array.
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			// A trailing newline adds no empty last entry, and "\r" is removed, so "a\r\nb\n"
			// becomes {"a", "b"}.
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				String line = all.substring(start, end);
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				lines.addElement(line);
				start = end + 1;
			}
		} catch (Exception ex) {
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** An inclusive random number between lo and hi. */
	public final int randomRange(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		// >>> 1 clears the sign bit so the modulo cannot go negative. randomRange(-4, 4) picks
		// among 9 values, and hi <= lo always gives lo.
		return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
	}

	/** Creates an actor of the given kind at a pixel position. */
	public final Actor spawn(GameCanvas c, int kind, int x, int y, int n, byte subtype) {
		return new Actor(c, this, kind, x, y, n, subtype);
	}

	/**
	 * Draws text in the graphics' current font and the given colour. Centred text is centred on
	 * the screen and x is ignored.
	 */
	public final void drawText(Graphics g, int x, int y, String text, int rgb, boolean centred) {
		g.setColor(rgb);
		if (centred) {
			g.drawString(text, canvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The right soft key's label, bottom right. */
	public final void drawConfirmKey(Graphics g) {
		smallFont.drawText(g, texts[5], canvas.screenWidth - smallFont.measureText(texts[5]) - 5, canvas.screenHeight - 12);
	}

	/** The left soft key's label, bottom left. */
	public final void drawBackKey(Graphics g) {
		smallFont.drawText(g, texts[6], 2, canvas.screenHeight - 12);
	}

	/** The outline of a box with rounded corners, in the current colour. */
	public static void drawRoundRect(Graphics g, int x, int y, int w, int h) {
		g.drawRoundRect(x, y, w, h, 4, 4);
	}

	/** Moves from 'from' to 'to' over durationMs after start, and stays at 'to' afterwards. */
	public static int lerp(long now, long start, int durationMs, int from, int to) {
		// Example: start 1000, now 1250, 500 ms, from 0 to 100 gives 50. Before start the result
		// is from, and after the end it is to.
		long elapsed = now - start;
		if (elapsed <= 0) {
			return from;
		}
		if (elapsed >= durationMs) {
			return to;
		}
		return from + (int) ((to - from) * elapsed / durationMs);
	}

	/**
	 * Splits text into lines no wider than width in the given font. The result ends with one
	 * empty element after the last line.
	 */
	public static String[] wrapText(SpriteSheet font, String text, int width, int a, int b) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		// Words are split on single spaces, so two spaces in a row add an empty word. A word wider
		// than the width still starts its own line and is never split.
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			// Example: if "ab cd" fits but "ab cd ef" does not, the result is {"ab cd", "ef", ""}.
			if (line.length() > 0 && font.measureText(joined) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		lines.addElement(line);
		lines.addElement("");
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The row of itemSettings that holds a weapon type's settings. */
	public static int typeIndex(int type) {
		// Example: type 7 (the bazooka) gives row 0, type 14 row 1, and a crate-only type such as
		// 1 also row 0.
		return typeRows[type] < 0 ? 0 : typeRows[type];
	}

	public static void setGold(byte value) {
		gold = value;
	}

	/**
	 * The default line-up that each mode then fills in: slot 0 a human team of four, the other
	 * slots empty, each slot on its own team.
	 */
	public static void resetLevel() {
		for (int i = 0; i < 4; i++) {
			// Slot type 0 means human and 9 means empty; only slot 0 starts with units (4).
			slotType[i] = i == 0 ? 0 : 9;
			slotUnits[i] = i == 0 ? 4 : 0;
			slotTeam[i] = i;
		}
	}

	/**
	 * Moves the party on: the next player who has not played the current level takes the turn,
	 * with the human slot of that player's team. When everyone has played it, the best time left
	 * scores a point (every player who shares it) and the next chosen level starts. Returns 0
	 * while the party goes on and 1 once no level is left.
	 */
	public static int nextPartyLevel() {
		// A time of -1 means that player has not yet played this level. The first such player
		// takes slot 0 as their own type number.
		for (int i = 0; i < playerTimes.length; i++) {
			if (playerTimes[i] == -1) {
				currentPlayer = i;
				slotType[0] = i;
				return 0;
			}
		}
		int best = -1;
		for (int i = 0; i < playerTimes.length; i++) {
			// The highest time left wins, and a tie scores for each player who shares it: times
			// {40, 40} give both a point.
			best = Math.max(best, playerTimes[i]);
		}
		for (int i = 0; i < playerTimes.length; i++) {
			if (best >= 0 && playerTimes[i] == best) {
				playerScores[i]++;
			}
		}
		partyRound++;
		// Bit L-1 of partyLevelMask enables level L. With a mask of 0b10101 at level 1, the search
		// finds level 3; at level 5 there is none and the method returns 1.
		for (int level = partyLevel + 1; level <= 5; level++) {
			if ((partyLevelMask & 1 << level - 1) != 0) {
				partyLevel = level;
				for (int i = 0; i < playerTimes.length; i++) {
					playerTimes[i] = -1;
				}
				currentPlayer = 0;
				// A new level always starts with player 0, and every time is reset to -1.
				slotType[0] = 0;
				return 0;
			}
		}
		return 1;
	}

	/**
	 * A mission's kit (level 0..11) in place of the settings' stock: the bazooka, a few grenades
	 * and blows, and the rope, jet pack, teleport and shotgun as the levels go on. loadStep then
	 * adds one of types 17 and 18.
	 */
	public static void setupMissionKit(byte level) {
		int[] counts = players[0].counts;
		for (int t = 0; t < counts.length; t++) {
			counts[t] = 0;
		}
		// -1 gives an unlimited bazooka. Example for level 6: 4 grenades (14), 2 of type 21, 2 of
		// type 4, one each of types 0 and 2, and 2 of type 26.
		counts[7] = -1;
		counts[14] = 2 + level / 3;
		counts[21] = 1 + level / 6;
		counts[4] = 1 + level / 4;
		counts[0] = level >= 2 ? 1 : 0;
		counts[2] = level >= 4 ? 1 : 0;
		counts[26] = level >= 6 ? 2 : 0;
	}

	/**
	 * A party level's kit (level 0..4): the tools that reach the level's crate, and on levels 2
	 * and 3, whose five targets must fall first, shots enough for them.
	 */
	public static void setupPartyKit(byte level) {
		int[] counts = players[0].counts;
		for (int t = 0; t < counts.length; t++) {
			counts[t] = 0;
		}
		// Type 0 grows with the level: 1 on levels 0 and 1, and 3 on level 4.
		counts[0] = 1 + level / 2;
		counts[4] = 2;
		counts[2] = level >= 1 ? 1 : 0;
		counts[7] = level == 2 || level == 3 ? 7 : 0;
		counts[14] = level == 2 || level == 3 ? 2 : 0;
	}

	/** Saves names, weapon settings and unlocks; open has made record 1 if the store was empty. */
	public final void saveSettings() throws Exception {
		// open(false) comes first and close runs in finally, so a failing setRecord still closes
		// the store.
		open(false);
		try {
			byte[] data = writeRecord();
			store.setRecord(1, data, 0, data.length);
		} finally {
			close();
		}
	}

	public final void readRecords() throws Exception {
		// Fields are read in writeRecord's order. The store must already be open, and playerNames
		// needs at least five entries.
		byte[] data = store.getRecord(1);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		for (int i = 0; i < 5; i++) {
			playerNames[i] = in.readUTF();
		}
		for (int row = 0; row < itemSettings.length; row++) {
			in.readFully(itemSettings[row]);
		}
		challengeUnlocked = in.readInt();
		missionUnlocked = in.readInt();
		campaignUnlocked = in.readInt();
		in.close();
	}

	public final void createDefaultRecord() throws Exception {
		byte[] data = writeRecord();
		// On an empty store, addRecord gives the first record ID, 1, which saveSettings and
		// readRecords then use.
		store.addRecord(data, 0, data.length);
	}

	private byte[] writeRecord() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The layout is five UTF names, then each itemSettings row as raw bytes, then three ints.
		for (int i = 0; i < 5; i++) {
			out.writeUTF(playerNames[i]);
		}
		for (int row = 0; row < itemSettings.length; row++) {
			out.write(itemSettings[row]);
		}
		out.writeInt(challengeUnlocked);
		out.writeInt(missionUnlocked);
		out.writeInt(campaignUnlocked);
		out.close();
		return bytes.toByteArray();
	}
}
