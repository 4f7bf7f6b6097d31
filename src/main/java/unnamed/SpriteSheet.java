/*
 * Wraps an image loaded from /res/ and draws parts of it, either as a uniform grid of frames or as
 * variable-width font glyphs. The five-argument constructor and setGrid divide the image into
 * cells, while the three-argument constructor and setClipTable select glyph mode. paintClipped
 * clips the drawing to one cell or glyph and then restores a full-screen clip from gameScreen.
 * drawText and measureText map each character to a glyph through the clip table, so setClipTable
 * must run before either is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Этот класс описывает работу с спрайт-листом
 */
public final class SpriteSheet {
    /**
     * Переменные, определяющая изображение, спрайт, таблицу
     */
    public Sprite sprite;
    public Image image;
    public int cellWidth, cellHeight;
    public int columns;
    public int rows;
    public int charSpacing;
    /**
     * One row per glyph holding x, y and width, each stored as value minus 128 so that 0..255 fits
     * in a byte.
     */
    private byte[][] clipTable;
    /**
     * true — равномерная сетка кадров, false — таблица ширин символов
     */
    private boolean gridMode;
    private GameCanvas gameScreen;

    static {
        // Таблица цветов, нигде не используется
        int[] colors = {16711935, -16086518, -5206237, -7745192, -5831932, -15512813, -13059039, -7236714, -14987852,
                -5780828, -15691542, -2436677, -2911342, -11319130, -3608646, -11760083, -7252946, -11841769, -3696104,
                -7488884, -9598808, -2994650, -16487942, -3036373, -2627590, -3618082, -11688375, -7032863, -5708136,
                -16049786, -2854906, -11045085, -15357170, -15569132, -1119009, -11033364, -13341760, -1256440,
                -11703660, -14696717, -3033426, -1125169, -16362011, -15620879, -3164321, -7038750, -5059085, -9524135,
                -5327132, -4935404, -6070917, -14455981, -11825424, -10747132, -11765778, -394504, -3117208, -2826508,
                -11637679, -2455190, -13208600, -13667025, -1133406, -197114, -9467170, -8125820, -9160060, -720123,
                -10042835, -8597876, -16777216, -13949151, -16106583, -11128305, -7213503, -7375573, -2543837, -9641913,
                -5949145, -7309954, -9709320, -15788950, -7303327, -14398108, -11449001, -798616, -7228310, -14142369,
                -11715997, -5451916, -13685014, -11692468, -5184521, -13267147, -8609573, -1075546, -5485254, -5804747,
                -9125527, -13261008, -896961, -11645470, -332168, -13392161, -9189646, -5868870, -12876299, -16118545,
                -1279990, -13676514, -5598562, -14396487, -994145, -198762, -9285849, -487926, -5131600, -611565,
                -9081308, -9277295, -14393910, -1001903, -10126632, -822677, -9342867, -815520, -839390, -5466552};
    }


    public SpriteSheet() {
    }

    /**
     * Cell size uses integer division; for example, a 120x40 image with 4 columns and 2 rows gives
     * 30x20 cells, and leftover pixels are never drawn.
     */
    public SpriteSheet(GameCanvas gs, Game game, String filename, int cols, int rows) {
        gameScreen = gs;

        try {
            image = Image.createImage("/res/" + filename);
        } catch (Exception ignored) {
        }

        gridMode = true;
        cellWidth = image.getWidth() / cols;
        cellHeight = image.getHeight() / rows;

        columns = cols;
        this.rows = rows;

        try {
            sprite = new Sprite(image, cellWidth, cellHeight);
            // The reference pixel sits at the cell centre, but paint uses setPosition, which
            // places the top-left corner.
            sprite.setRefPixelPosition(cellWidth >> 1, cellHeight >> 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * No Sprite is created here, so paint cannot be used; paintClipped needs setClipTable or
     * setGrid first.
     */
    public SpriteSheet(GameCanvas gs, Game g, String filename) {
        gameScreen = gs;

        try {
            image = Image.createImage("/res/" + filename);
        } catch (Exception ignored) {
        }

        gridMode = false;
    }

    /**
     * Метод рисовки кадра спрайта в заданной точке, при mirror != 0 — зеркально
     *
     * @param index номер кадра
     * @param x     координата x
     * @param y     координата y
     */
    public final void paint(Graphics graphics, int index, int x, int y, byte mirror) {
        sprite.setTransform(mirror == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);

        sprite.setPosition(x, y);

        // An index of columns or more leaves the Sprite's previous frame in place.
        if (index < columns) {
            sprite.setFrame(index);
        }

        sprite.paint(graphics);
    }

    /**
     * В таблицу заносятся положения и ширины символов шрифта
     *
     * @param widths ширины символов
     * @param cw     высота строки
     */
    public final void setClipTable(byte[] widths, int cw) {
        // Glyphs are packed left to right, and one that passes the image width wraps to the next
        // row at x 0; with width 20 and widths {8, 8, 8}, the third glyph lands at (0, cw).
        clipTable = new byte[widths.length][3];

        int currentX = 0;
        int currentY = 0;

        cellHeight = cw;

        for (int i = 0; i < widths.length; i++) {
            clipTable[i][0] = (byte) (currentX - 0x80);
            clipTable[i][1] = (byte) (currentY - 0x80);
            clipTable[i][2] = (byte) (widths[i] - 0x80);
            currentX += (int) widths[i];

            if (currentX > image.getWidth()) {
                currentY += (int) cw;
                clipTable[i][1] = (byte) (currentY - 0x80);
                // The next glyph starts right after the one that wrapped.
                currentX = (byte) (0 + (int) widths[i]);
                clipTable[i][0] = (byte) 0x80;
            }
        }

        gridMode = false;
    }

    /**
     * Задание числа столбцов и строк сетки
     *
     * @param x число столбцов
     * @param y число строк
     */
    public final void setGrid(int x, int y) {
        // Only the cell bookkeeping changes; the Sprite keeps the frame size it was built with.
        cellWidth = image.getWidth() / x;
        cellHeight = image.getHeight() / y;
        columns = x;
        rows = y;
        gridMode = true;
    }

    /**
     * Метод рисует кадр или символ по индексу, обрезая остальную часть изображения
     */
    public final void paintClipped(Graphics g, int index, int px, int py) {
        if (gridMode) {
            // Row-major indexing: index 7 with 4 columns gives row 1, col 3, and the whole image
            // is shifted so that this cell lands at (px, py).
            int row = (int) (index / columns);
            int col = (int) (index - (row * columns));
            int y = (int) (row * cellHeight);
            int x = (int) (col * cellWidth);

            g.setClip(px, py, (int) cellWidth, (int) cellHeight);
            g.drawImage(image, px - x, py - y, Graphics.TOP | Graphics.LEFT);
        } else {
            // Adding 0x80 undoes the minus-128 encoding from setClipTable.
            int x = (int) (clipTable[index][0] + (int) 0x80);
            int y = (int) (clipTable[index][1] + (int) 0x80);

            g.setClip(px, py,
                    (int) (clipTable[index][2] +
                            (int) 0x80), (int) cellHeight);
            g.drawImage(image, px - x, py - y, Graphics.TOP | Graphics.LEFT);
        }
        // The clip is reset to the full screen after every call, so any clip the caller set
        // earlier is lost.
        g.setClip(0, 0, (int) gameScreen.screenWidth,
                (int) gameScreen.screenHeight);
    }

    public final void paintImage(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawText(Graphics g, String strText, int x, int y) {
        int i, index;

        int strLength = strText.length();
        i = index = 0;

        for (i = 0; i < strLength; i++) {
            // символ '|' пропускается
            if (strText.charAt(i) != 124) {
                // Glyph index is the character code minus 32, so a space is glyph 0; '|' (124) is
                // skipped without advancing.
                index = strText.charAt(i) - 32;
                paintClipped(g, index, x, y);
                x += (int) (clipTable[index][2] +
                        (int) 0x80) + charSpacing;
            }
        }
    }

    /**
     * Метод измеряющий длину текста на спрайт-листе
     */
    public final int measureText(String text) {
        // Sums the same advance that drawText uses, trailing charSpacing included, so "AB"
        // measures wA + wB + 2 * charSpacing.
        int strLength = text.length();
        int keyIndex = 0;
        int index = 0;
        int width = 0;

        for (keyIndex = 0; keyIndex < strLength; keyIndex++) {
            if (text.charAt(keyIndex) != 124) {
                index = text.charAt(keyIndex) - 32;
                width += (int) (clipTable[index][2] +
                        (int) 0x80) + charSpacing;
            }
        }

        return width;
    }

}
