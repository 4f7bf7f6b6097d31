/*
 * Draws a loading screen: a gradient background with a logo, a gradient bar and a centred
 * percentage label. reset sets the range and starts at 1, and advance and complete move the shared
 * currentValue up to maxValue. paint derives the bar width and percentage from these values. reset
 * must be called with a positive maxValue before paint, because paint divides by it.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
	private int maxValue;
	
	private Vector items;
	private GameCanvas canvas;
	
	/**
	 * Static, so every ProgressBar and any other caller see the same value.
	 */
	public static int	currentValue;
	
	/** Create progress bar */
	public ProgressBar(GameCanvas engine) {
		this.canvas = engine;
		this.items  = new Vector();
		new Random();
	}
	
	/** Reset */
	public final void reset(int mx) {
		this.maxValue = mx; 
		// Starts at 1 rather than 0. With maxValue 100 this gives a percentage of 1, the value at
		// which paint draws the background and logo.
		currentValue = 1;
		items.removeAllElements();
	}
	
	/** Advance a certain ammount of progress*/ 
	public final void advance(int ammount){
		currentValue += ammount;
		// Only the upper end is clamped; a negative amount can push the value below 1.
		if (currentValue > maxValue) currentValue = maxValue;
	}
	
	/** Complete this progress bar*/ 
	public final void complete(){
		currentValue = maxValue;
	}
	
	/** Draw progress bar */
	public final void paint(Graphics g)
	{
		int canvasWidth   = canvas.screenWidth;
		int canvasHeight  = canvas.screenHeight;

		// Bar width uses 8-bit fixed point. With a 240-pixel screen and maxValue 100, scale is
		// (220<<8)/100 = 563, and currentValue 50 gives (50*563)>>8 = 109 pixels. The next lines
		// stop rounding from overshooting and fill the bar once complete.
		int scale = ((canvasWidth - 20)<<8)/maxValue;	
		int barW  = (currentValue * scale)>>8;
		int bbarW = canvasWidth-20;
		
		if (barW > bbarW) barW = bbarW;		
		if (currentValue >= maxValue) barW = bbarW;
		
		/** Display the initial percentage */ 
		int scale2 = ((100<<8))/maxValue;
		int percentage = (currentValue * scale2)>>8;
		String percentageString = new StringBuffer().append(percentage).append("%").toString(); 
		int percentageWidth	= Game.smallFont.measureText(percentageString);
		int hWidth = percentageWidth >> 1;
		
		/** Draw backgound label */
		int colors1[] = {253,92,30}; 
		int colors[] = {227,183,101}; 
		int[] col = null;
		
		// The full gradient and logo are repainted only while the percentage is 1; other frames
		// draw over what is already there.
		if (percentage == 1) {
			for (int y=0;y<=canvasHeight;y++) {
				col = interpolate(colors1,colors, canvasHeight, y);
				g.setColor(col[0],col[1],col[2]);
				g.fillRect(0,y-1,canvasWidth,1);
			}
			/** Draw the top banner */
			g.drawImage(Game.logoImage, (canvas.screenWidth >> 1) - (Game.logoImage.getWidth() >> 1), 20, 0);
		}
		
		int cX = (canvasWidth >> 1)  - hWidth ;
		int cY = canvasHeight - 20;
		
		/** Background**/
		g.setColor(0xffffff);
			Game.drawRoundRect(g, cX - 3, cY, percentageWidth + 4,9);
		
		g.setColor(0x000000);
			g.fillRect(8, canvasHeight-17, bbarW + 4, 3);
			
		g.setColor(0xffffff);
	 		Game.drawRoundRect(g, 8, canvasHeight-18, bbarW+4, 4);
	 			
		g.setColor(0x000000);
			g.fillRect(cX - 2, cY + 1, percentageWidth + 3, 8);
		
		g.setColor(0xffffff);

		g.fillRect(cX, cY, percentageWidth, 8);		
		
		int[] col1  = null;
		int[] colors2 = {255,100, 0}; 
		int[] colors3 = {246,215,4};
		
		for (int i=0;i<barW;i++) {
			col1 = interpolate(colors2,colors3, bbarW, i);
			g.setColor(col1[0],col1[1],col1[2]);
			
			// Columns under the label are drawn taller, so the label area fills as the bar passes
			// it; elsewhere each column is a single pixel at cY+4.
			if (10 + i >= cX && 10 + i < (canvasWidth >> 1) + hWidth) {
				g.drawLine(10 + i, cY+1, 10 + i, cY+7);
			} else {
				g.drawLine(10 + i, cY + 4, 10 + i, cY+4);
			}
			
			if (percentage > 40 && percentage < 60) { 
				/** Add label */
				Game.smallFont.drawText(g,percentageString,cX, cY + 1);		
			}
		}
		
		/** Add label */
		Game.smallFont.drawText(g,percentageString,cX, cY + 1);		
		g.setColor(0x000000);
		g.drawLine(cX - 1, cY + 1, cX - 1, cY + 7);

		g.setColor(0xffffff);
		g.drawLine(cX - 1, cY + 9, (canvasWidth >> 1) + hWidth, cY + 9);
	}
	
	/** Interpolate between two colour values */
	public static int[] interpolate(int a[], int b[], int dist, int curr)
	{
		// Blends each channel linearly in 8-bit fixed point; dist must not be zero. For a=253,
		// b=227, dist 320, curr 160: scale = -6656/320 = -20, and (-20*160)>>8 = -13, giving 240.
		int range[] = new int[3];
		for (int i=0;i<3;i++) {	
			int ccolor = (b[i]-a[i]);
			int scale  = (ccolor<<8)/dist;
			range[i]   = a[i] + ((scale*curr)>>8);
		}
		return range;
	}
}
