import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet cut into a grid: the columns are the frames of an animation,
 * the rows are its states.
 */
public final class SpriteAnimation {

    private Image image = null;
    public int frame;
    public int state;
    public int columns;
    public int rows;
    private int playMode;
    private boolean wrapped;
    private boolean reversing;
    public int frameWidth;
    public int frameHeight;

    /**
     * The frame size is the image size divided by the column and row counts.
     */
    public SpriteAnimation(Image image, int columns, int rows) {
        this.image = image;
        setGrid(columns, rows);
    }

    /**
     * Sets the grid size and computes the frame dimensions.
     */
    private void setGrid(int columns, int rows) {
        reversing = false;
        wrapped = false;
        this.columns = columns;
        this.rows = rows;
        // Integer division: a 100 pixel wide image with 3 columns gives frames 33 pixels wide, and
        // the last pixel column is never shown.
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight() / rows;
        frame = 0;
        setState(0);
        setMode(0);
    }

    /**
     * Creates a new animation over the same image and grid.
     */
    public final SpriteAnimation copy() {
        return new SpriteAnimation(getImage(), columns, rows);
    }

    public final Image getImage() {
        return image;
    }

    /**
     * Advances to the next frame according to the play mode.
     */
    private void advance() {
        // Mode 0 loops, mode 1 stops on the last frame, mode 2 plays forward and back.
        switch (playMode) {
            case 0:
                frame = ++frame % columns;
                break;
            case 1:
                frame = ++frame % columns;
                // In mode 1 the frame stays on the last one once it has wrapped.
                wrapped = (frame == 0);
                if (wrapped) {
                    frame = columns - 1;
                }
                break;
            case 2:
                if (reversing) {
                    frame--;
                    // In mode 2 the direction turns at frame 0 and at the last frame, so both end
                    // frames are shown once per pass.
                    reversing = !(frame == 0);
                } else {
                    frame++;
                    reversing = (frame == columns - 1);
                }
                break;
        }
    }

    /**
     * For current image set its number in the column.
     * @param frameNum frame number. Starts from 0.
     */
    public final void setFrame(int frameNum) throws NumberFormatException {
        if (frameNum >= 0 && frameNum <= columns - 1) {
            this.frame = frameNum;
        } else {
            throw new NumberFormatException("Image number out of range: " + frameNum);
        }
    }

    /**
     * Set number of the sprite sheet line.
     * @param stateNumber The number of the State sprite sheet line, starts from 0.
     */
    public final void setState(int stateNumber) throws NumberFormatException {
        if (stateNumber >= 0 && stateNumber <= rows - 1) {
            this.state = stateNumber;
        } else {
            throw new NumberFormatException("State number out of range: " + stateNumber);
        }
    }

    /**
     * Draws the current frame at x, y.
     * @param g - The object into which program draws an image.
     * @param x of this object.
     * @param y of this object.
     */
    public final void draw(Graphics g, int x, int y) {
        g.clipRect(x, y, frameWidth, frameHeight);
        // The clip window shows one cell: the sheet is shifted left by frame widths and up by
        // state heights.
        g.drawImage(image, x - frameWidth * frame, y - frameHeight * state, Graphics.TOP | Graphics.LEFT);
        // Resets the clip to the full screen, so any clip set before this call is lost.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws the current frame and advances to the next one.
     * @param g - draw object.
     * @param x - screen x position of this object.
     * @param y - screen y position of this object.
     */
    public final void drawAndAdvance(Graphics g, int x, int y) {
        draw(g, x, y);
        advance();
    }

    /**
     * Sets the playMode attribute for loop animation
     * @param mode - animation loop type .
     */
    private void setMode(int mode) {
        switch (mode) {
            case 0:
                playMode = 0;
                break;
            case 1:
                playMode = 1;
                break;
            case 2:
                playMode = 2;
                break;
            default:
                playMode = 0;
        }
    }
}
