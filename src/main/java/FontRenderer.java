import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
	// Maximum number of font maps.
	final static int MAX_MAPS = 6;

	// Array of font maps, ordered by priority:
	private BitmapFont[] fonts = new BitmapFont[MAX_MAPS];

	// Number of registered fonts.
	private int fontCount = 0;

	// The prioritary font.
	private BitmapFont currentFont = null;

	/**
	 * Static, so a highlight started with '*' and not closed with '#' carries over into later
	 * strings and renderers.
	 */
	public static boolean highlight = false;

	private int clipX;

	private int clipY;

	private int clipWidth;

	private int clipHeight;

	// Registers a new bitmap font.
	public final void addFont(BitmapFont font) {
		if (fontCount < MAX_MAPS) {
			fonts[fontCount++] = font;
			// Sets the current font as the first registered font
			currentFont = fonts[0];
		}
	}

	// Get the width of a character.
	public final int charWidth(char ch) {
		return fonts[findFontIndex(ch)].getCharWidth(ch);
	}

	// Get the height of a character.
	private int charHeight(char ch) {
		return fonts[findFontIndex(ch)].getCellHeight();
	}

	// Returns the maximimum height of a line.
	public final int getLineHeight() {
		return fonts[0].getLineHeight();
	}

	// Get the total width of the string.
	public final int stringWidth(String str) {
		int counter = 0;
		int i = str.length();
		int x = 0;
		do {
			if (i-- <= 0)
				break;

			x += charWidth(str.charAt(counter++));
		} while (true);
		return x;
	}

	// Get the height of the string.
	public final int getFirstCharHeight(String str) {
		return charHeight(str.charAt(0));
	}

	// Determines the best font to draw the specified character..
	private int findFontIndex(char ch) {
		// When no font has the character, font 0 is used; it is also the fallback for width and
		// height.
		int result = 0;

		for (int i = 0; i < fontCount; i++) {
			if (fonts[i].containsChar(ch)) {
				result = i;
				break;
			}
		}

		return result;
	}

	// Selects the best font to draw the specified character..
	private void selectFont(char ch) {
		for (int i = 0; i < fontCount; i++) {
			if (fonts[i].containsChar(ch)) {
				currentFont = fonts[i];
				return;
			}
		}
		currentFont = fonts[0];
	}

	// Draws a string with the right fonts.
	public final void drawString(Graphics g, int x, int y, String str) {
		char ch;
		int l = str.length();
		int i = 0;
		do {
			if (i++ >= l)
				break;

			ch = str.charAt(i - 1);
			// '*' and '#' are markup that toggles the highlight background; they take no width and
			// cannot be drawn as text.
			if (ch == '*')
				highlight = true;
			else if (ch == '#')
				highlight = false;
			else {
				if (highlight) {
					g.setColor(0xA22435);
					g.fillRect(x, y, charWidth(ch), charHeight(ch) + 1);
				}
				drawChar(g, x, y, ch);
				x += charWidth(ch);
			}
		} while (true);
	}

	// Draws a single character with the right fonts.
	private void drawChar(Graphics g, int x, int y, char ch) {
		// Stores the original clipping region:
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		// If the character does NOT belong to the default color map:
		// we change to the right font ...
		if (!currentFont.containsChar(ch))
			selectFont(ch);

		// Draw the character if it is visible:
		if (x <= clipX + clipWidth && y <= clipY + clipHeight && x >= clipX - currentFont.getCharWidth(ch) && y >= clipY - currentFont.getCellHeight()) {
			currentFont.drawChar(g, x, y, ch);

			// Restores the original clipping region:
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

}
