/*
 * The terrain is one static bit grid shared by every instance, and current holds the latest map
 * built so that static helpers such as buildFixedGround can reach it. A landscape builds over
 * several calls: startLandscape computes the surface heights, buildLandscapeStep lays 48 columns a
 * call and carves a cave at the end (pass 1), and finishLandscape adds islands and sets built.
 * buildArena and buildFixedGround each build in a single call. carve, isClear, canPlace and place
 * all work in 2x2 cells. draw also moves the water towards waterTarget, which raiseWaterIfDue
 * lowers 16 px at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The battle's terrain as a bit grid: 192 rows of 12 words, one bit a 2x2 pixel cell, so the map
 * is 768x384 pixels. Row y>>1, word (x>>1)/32, bit (x>>1)%32. The loader builds it a few rows a
 * call; explosions carve it and girders add to it. Water fills the bottom up to waterLine and
 * rises with the flood (type 1) and in sudden death.
 */
public final class CollisionMap {
	public static final int ROWS = 192;
	public static final int WORDS = 12;
	public static final int WIDTH = 768;
	public static final int HEIGHT = 384;
	/**
	 * The grid is static, so building a new CollisionMap clears the terrain every other holder
	 * sees.
	 */
	public static int[][] blockMap = new int[ROWS][WORDS];
	/** The water line in pixels; nothing below it stands. */
	public static int waterLine = HEIGHT;
	/**
	 * setCamera sets the view's top-left in pixels; offsetX, offsetY and draw read it.
	 */
	private static int viewX;
	private static int viewY;
	private static CollisionMap current;
	private static final int[][] groundColors = {
		{ 0x7a5230, 0x3c9a32 }, { 0x8c8c96, 0xe6e6f0 }, { 0xc8a050, 0xe6c878 }, { 0x505a3c, 0x78a03c }
	};
	/** Girder shapes 8..11: horizontal, rising, vertical, falling; width and height in cells. */
	private static final int[][] girders = { { 30, 4 }, { 24, 24 }, { 4, 30 }, { 24, 24 } };

	private GameCanvas canvas;
	private Game game;
	/** Landscape style 0..3, which also picks the aim marker. */
	public int mode;
	/** Build pass: 0 lays the ground, 1 carves the caves, 2 done. */
	public int buildPass;
	/** True once the ground is built and can be drawn. */
	public boolean built;
	private int buildColumn;
	private int variant;
	/**
	 * The top of the ground in pixels, one entry per 2-px column, 384 in all.
	 */
	private int[] surface = new int[WIDTH / 2];
	private int waterTarget = HEIGHT;

	public CollisionMap(GameCanvas canvas, Game game) {
		this.canvas = canvas;
		this.game = game;
		current = this;
		// A backdrop index of 0 or more fixes the style; otherwise it is random in 0..3.
		mode = Game.backdropIndex >= 0 ? Game.backdropIndex : game.randomRange(0, 3);
		clear();
	}

	public static int offsetX() {
		return viewX;
	}

	public static int offsetY() {
		return viewY;
	}

	/** Empties the map and restarts the build. */
	public final void clear() {
		for (int row = 0; row < ROWS; row++) {
			for (int word = 0; word < WORDS; word++) {
				blockMap[row][word] = 0;
			}
		}
		waterLine = HEIGHT;
		waterTarget = HEIGHT;
		buildPass = 0;
		buildColumn = 0;
		built = false;
	}

	/** Starts building a landscape: the shape offsets the hills, the variant adds floating islands. */
	public final void startLandscape(byte shape, int variant) {
		this.variant = variant;
		// With shape 2 and a random offset of 0 the base is 240. The two waves below move it by at
		// most 78 px either way.
		int base = 220 + game.randomRange(-30, 30) + shape * 10;
		int phase = game.randomRange(0, 359);
		for (int i = 0; i < surface.length; i++) {
			// Column i steps 2 degrees on the long wave, one period per 180 columns (360 px), and
			// 5 degrees on the short wave, one period per 72 columns.
			double a = Math.toRadians((i * 2 + phase) % 360);
			double b = Math.toRadians((i * 5 + phase * 3) % 360);
			// Example: phase 0 and column 45 give sin 90° = 1 and sin 225° ≈ -0.707, so 60 - 12.7
			// is cast to 47 and base 220 becomes a surface at 267.
			surface[i] = base + (int) (Math.sin(a) * 60 + Math.sin(b) * 18);
		}
		buildColumn = 0;
		buildPass = 0;
	}

	/** One step of the plain landscape: 48 columns of ground, then the caves. */
	public final void buildLandscapeStep() {
		// The 384 columns take 8 calls in pass 0; later calls do nothing.
		if (buildPass == 0) {
			buildGround(48);
		}
	}

	/** One step of the second pass: islands on the island variant, then the build is done. */
	public final void finishLandscape() {
		// Works only in pass 1. Islands stand near x 120, 360 and 600 (±30), are 100 px wide and
		// 16 tall, with tops between y 90 and 130.
		if (buildPass == 1) {
			if (variant == 1) {
				for (int i = 0; i < 3; i++) {
					int x = 120 + i * 240 + game.randomRange(-30, 30);
					fillRect(x - 50, 110 + game.randomRange(-20, 20), 100, 16);
				}
			}
			buildPass = 2;
			built = true;
		}
	}

	/**
	 * One step of a challenge arena: flat ground across the map with a raised edge at each end,
	 * so the level's crate near the right edge lands on it.
	 */
	public final void buildArena() {
		if (buildPass == 0) {
			// The floor runs from y 260 to the bottom with a 32 px gap at each side, and a 24x40
			// wall rises above it at each end.
			fillRect(32, 260, WIDTH - 64, 124);
			fillRect(32, 220, 24, 40);
			fillRect(WIDTH - 56, 220, 24, 40);
			buildPass = 2;
			built = true;
		}
	}

	/**
	 * Builds the fixed ground that missions and party levels play on: low ground with two
	 * mounds, a high platform and a ledge, so that the levels' crates, which drop in from fixed
	 * points, land where a unit can reach them.
	 */
	public static void buildFixedGround() {
		// This needs a CollisionMap to have been built, and it works only while the map is still
		// in pass 0.
		CollisionMap map = current;
		if (map.buildPass != 0) {
			return;
		}
		map.fillRect(0, 344, WIDTH, HEIGHT - 344);
		map.fillRect(130, 300, 60, 44);
		map.fillRect(400, 310, 70, 34);
		map.fillRect(260, 60, 248, 12);
		map.fillRect(600, 200, 100, 10);
		map.buildPass = 2;
		map.built = true;
	}

	private void buildGround(int columns) {
		// The end is clamped, so the final call lays the columns that remain.
		int end = Math.min(buildColumn + columns, surface.length);
		for (int cx = buildColumn; cx < end; cx++) {
			// The whole column is filled from its surface row down. Column 100 sets bit 4 of word
			// 3 in each of those rows.
			for (int cy = surface[cx] >> 1; cy < ROWS; cy++) {
				blockMap[cy][cx >> 5] |= 1 << (cx & 31);
			}
		}
		buildColumn = end;
		if (buildColumn >= surface.length) {
			// A cave under the middle hill.
			carve(WIDTH / 2, surface[WIDTH / 4] + 60, 28);
			buildPass = 1;
		}
	}

	private void fillRect(int x, int y, int w, int h) {
		// Pixel bounds are clamped to the map and halved into cells, so a rectangle starting at x
		// -10 begins at cell 0.
		for (int py = Math.max(y, 0) >> 1; py < Math.min(y + h, HEIGHT) >> 1; py++) {
			for (int px = Math.max(x, 0) >> 1; px < Math.min(x + w, WIDTH) >> 1; px++) {
				blockMap[py][px >> 5] |= 1 << (px & 31);
			}
		}
	}

	/** Removes a circle of terrain around a pixel position. */
	public static void carve(int x, int y, int radius) {
		// The radius is halved into cells as well: a radius of 25 gives 12 cells, so the hole is
		// about 24 px across each way from the centre.
		int r = radius >> 1;
		int cx = x >> 1;
		int cy = y >> 1;
		for (int py = cy - r; py <= cy + r; py++) {
			if (py < 0 || py >= ROWS) {
				continue;
			}
			for (int px = cx - r; px <= cx + r; px++) {
				if (px >= 0 && px < WIDTH / 2 && (px - cx) * (px - cx) + (py - cy) * (py - cy) <= r * r) {
					blockMap[py][px >> 5] &= ~(1 << (px & 31));
				}
			}
		}
	}

	/** True when the word, row and bit lie on the map. */
	public static boolean onMap(int word, int row, int bit) {
		return word >= 0 && word < WORDS && row >= 0 && row < ROWS && bit >= 0 && bit < 32;
	}

	/** True when the pixel position is on the map and empty. */
	public static boolean isClear(short x, short y) {
		// Negative pixels give a negative word or row, so onMap fails and the result is false:
		// off-map counts as blocked.
		int cx = x >> 1;
		int cy = y >> 1;
		if (!onMap(cx >> 5, cy, cx & 31)) {
			return false;
		}
		return (blockMap[cy][cx >> 5] & 1 << (cx & 31)) == 0;
	}

	/** True when a girder of the given shape fits at the pixel position without touching ground. */
	public final boolean canPlace(short x, short y, byte shape) {
		// The & 3 maps shapes 8..11 to rows 0..3 of girders.
		int[] size = girders[(shape - 8) & 3];
		int cx = x >> 1;
		int cy = y >> 1;
		// A girder takes as many steps as its longer side: 30 for the straight ones and 24 for the
		// diagonals.
		for (int i = 0; i < Math.max(size[0], size[1]); i++) {
			int[] cell = girderCell(shape, i);
			for (int t = 0; t < cell[2]; t++) {
				// The vertical shape 10 lays its thickness along x; the others lay it along y.
				int px = cx + cell[0] + (shape == 10 ? t : 0);
				int py = cy + cell[1] + (shape == 10 ? 0 : t);
				if (!onMap(px >> 5, py, px & 31) || (blockMap[py][px >> 5] & 1 << (px & 31)) != 0) {
					return false;
				}
			}
		}
		return true;
	}

	/** Adds a girder of the given shape centred on the pixel position. */
	public final void place(short x, short y, byte shape, int layers) {
		// The girder is placed 8 cells (16 px) up and left of the position. layers multiplies the
		// thickness, and cells off the map are skipped.
		int cx = (x >> 1) - 8;
		int cy = (y >> 1) - 8;
		int[] size = girders[(shape - 8) & 3];
		for (int i = 0; i < Math.max(size[0], size[1]); i++) {
			int[] cell = girderCell(shape, i);
			for (int t = 0; t < cell[2] * layers; t++) {
				int px = cx + cell[0] + (shape == 10 ? t : 0);
				int py = cy + cell[1] + (shape == 10 ? 0 : t);
				if (onMap(px >> 5, py, px & 31)) {
					blockMap[py][px >> 5] |= 1 << (px & 31);
				}
			}
		}
	}

	/** Step i along a girder: the cell offset and the girder's thickness there. */
	private static int[] girderCell(byte shape, int i) {
		switch (shape) {
			case 9:
				// Shape 9 rises: y falls from 23 to 0 as x grows.
				return new int[] { i, 23 - i, 3 };
			case 10:
				return new int[] { 0, i, 4 };
			case 11:
				return new int[] { i, i, 3 };
			default:
				return new int[] { i, 0, 4 };
		}
	}

	/** Centres the view on a pixel position, kept inside the map. */
	public final void setCamera(int focusX, int focusY) {
		int w = canvas.screenWidth;
		int h = canvas.screenHeight;
		// With a 240 px screen and focusX 100, 100 - 120 = -20, so viewX is clamped to 0. viewY
		// may go 64 px above the top and 24 px below the bottom.
		viewX = Math.max(0, Math.min(focusX - (w >> 1), WIDTH - w));
		viewY = Math.max(-64, Math.min(focusY - (h >> 1), HEIGHT - h + 24));
	}

	/**
	 * The water rises another 16 pixels when type 1 (the flood, Game.floodUsed) is used, and at
	 * each new turn once the match clock has run out.
	 */
	public final void raiseWaterIfDue() {
		if (Game.floodUsed || Battle.turnSeconds <= 0) {
			// Each due call lowers the target by 16 px, but never above y 64.
			waterTarget = Math.max(waterTarget - 16, 64);
		}
	}

	/** Raises the water a step towards its level; true once it has stopped rising. */
	public final boolean stepWater() {
		if (waterLine > waterTarget) {
			// At 2 px a call, a 16 px rise takes 8 draws.
			waterLine -= 2;
			return false;
		}
		return true;
	}

	public final void draw(Graphics g) {
		// The water climbs towards its level a little each frame.
		stepWater();
		int[] colors = groundColors[mode & 3];
		int w = canvas.screenWidth;
		int h = canvas.screenHeight;
		int firstRow = Math.max(viewY >> 1, 0);
		// Only the rows the camera can see are drawn, plus one extra row.
		int lastRow = Math.min((viewY + h >> 1) + 1, ROWS);
		for (int row = firstRow; row < lastRow; row++) {
			// Runs of ground cells, and of surface cells (ground with air above) in the top colour.
			int runStart = -1;
			int runKind = 0;
			// The loop may reach px = WIDTH / 2, where kind stays 0 and the run still open is
			// painted.
			for (int px = (viewX >> 1); px <= Math.min((viewX + w) >> 1, WIDTH / 2); px++) {
				int kind = 0;
				if (px < WIDTH / 2 && (blockMap[row][px >> 5] & 1 << (px & 31)) != 0) {
					// Kind 2, a cell with no ground above it, uses the top colour
					// groundColors[..][1]; kind 1 uses the ground colour.
					kind = row == 0 || (blockMap[row - 1][px >> 5] & 1 << (px & 31)) == 0 ? 2 : 1;
				}
				if (kind != runKind) {
					if (runKind != 0) {
						g.setColor(colors[runKind - 1]);
						// A run of n cells is drawn as a 2n x 2 pixel bar.
						g.fillRect((runStart << 1) - viewX, (row << 1) - viewY, px - runStart << 1, 2);
					}
					runStart = px;
					runKind = kind;
				}
			}
		}
		// The water is filled from the water line to a screen height below it.
		if (waterLine < HEIGHT + 32) {
			g.setColor(0x2050c0);
			g.fillRect(0, waterLine - viewY, w, h);
		}
	}
}
