/*
 * Draws single characters from a sheet image laid out as a grid. The constructor splits the image
 * into equal cells from the row and column counts. Each character from firstChar to lastChar maps
 * to one cell in row-major order, and drawChar clips to that character's width before offsetting
 * the whole image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private Image image;
	private int[] charWidths;
	private int firstChar;
	private int lastChar;
	private int columns;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Row and column of the last drawn character: with 16 columns and firstChar 32, 'A' (65) is
	 * cell 33, row 2, column 1.
	 */
	int cellIndex;
	int rowIndex;
	int colIndex;

	public BitmapFont(Image image, int[] charWidths, int firstChar, int lastChar, int rowCount, int columns) {
		this.image = image; 
		this.firstChar = firstChar;
		this.lastChar = lastChar;
		this.columns = columns;
		this.charWidths = charWidths;
		this.cellWidth = image.getWidth() / columns;
		this.cellHeight = image.getHeight() / rowCount;
	}

	public final boolean containsChar(char ch) {
		if (ch < this.firstChar || ch > this.lastChar) {
			return false;
		} else {
			return true;
		}
	}

	public final int getCharWidth(char ch) {
		if (ch < this.firstChar || ch > this.lastChar) {
			// Characters outside the range take half a cell width.
			return this.cellWidth >>> 1;
		} else {
			return this.charWidths[ch - this.firstChar];
		}
	}

	public final int getCellHeight() {
		return this.cellHeight;
	}

	public final int getLineHeight() {
		return this.cellHeight;
	}

	public final void drawChar(Graphics g, int x, int y, char ch) {
		if (ch < this.firstChar || ch > this.lastChar) {
			return;
		}
		cellIndex = ch - this.firstChar;
		rowIndex = cellIndex / this.columns;
		colIndex = cellIndex % this.columns;
		g.setClip(x, y, this.getCharWidth(ch), this.getCellHeight());
		// The whole image is offset so that the chosen cell lands at x, y.
		g.drawImage(this.image, x - (this.cellWidth * colIndex), y - (rowIndex * this.cellHeight), Graphics.TOP | Graphics.LEFT);
	}
	
}
