/*
 * Paints the battle background: a sky-coloured fill over the whole screen, then copies of one
 * image placed side by side with their bottoms on the screen's bottom edge. A missing image leaves
 * the sky alone.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle's background: a sky, with the chosen backdrop image repeated along the bottom of
 * the screen. An index outside the images draws the sky alone.
 */
public final class Backdrop {
	private final GameCanvas canvas;
	private final Image[] images;

	public Backdrop(GameCanvas canvas, Image[] images) {
		this.canvas = canvas;
		this.images = images;
	}

	public final void draw(Graphics g, int index) {
		int width = canvas.screenWidth;
		int height = canvas.screenHeight;
		g.setColor(0x6080c0);
		g.fillRect(0, 0, width, height);
		if (index < 0 || index >= images.length || images[index] == null) {
			return;
		}
		Image image = images[index];
		// The last copy may run past the right edge; a 100 px image on a 240 px screen is drawn at
		// x 0, 100 and 200.
		for (int x = 0; x < width; x += image.getWidth()) {
			g.drawImage(image, x, height - image.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
