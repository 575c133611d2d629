import javax.microedition.lcdui.Graphics;

public final class GfxUtil {
	static int textRed, textGreen, textBlue;
	static int outlineRed, outlineGreen, outlineBlue;
	
	/**
	 * Colours stay in statics, so every later drawOutlinedString call uses the last values set.
	 */
	final static void setTextColor(int r, int g, int b) {
		textRed = r; textGreen = g; textBlue = b;
	}
	
	final static void setOutlineColor(int r, int g, int b) {
		outlineRed = r; outlineGreen = g; outlineBlue = b;
	}

	final static void drawOutlinedString(Graphics g, String s,
			int x, int y, int anchor) {
		// Outline
		g.setColor(outlineRed, outlineGreen, outlineBlue);
		// Four copies offset by one pixel form the outline around the centred draw; the outline
		// colour fills this ring.
		g.drawString(s, x-1, y, anchor);
		g.drawString(s, x+1, y, anchor);
		g.drawString(s, x, y-1, anchor);
		g.drawString(s, x, y+1, anchor);
		// Inside
		g.setColor(textRed, textGreen, textBlue);
		g.drawString(s, x, y, anchor);
	}
	
	final static void drawBox(Graphics g, int x, int y, int w, int h) {
		// Fill
		g.setColor(0x92, 0xB6, 0xFF);
		g.fillRect(x, y, w, h);
		// Darker outline
		g.setColor(0x10, 0x23, 0x45);
		// drawRect covers w+1 by h+1 pixels, so the outer border sits one pixel past the filled
		// area.
		g.drawRect(x, y, w, h);
		// Inner darker outline
		g.drawRect(x + 2, y + 2, w - 4, h - 4);
		// Middle outline
		g.setColor(0x49, 0x6D, 0xAA);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
	}
}
