/*
 * Lays out a list of text and image items as display lines and paints one screen of them over a
 * tiled frame. refresh computes sizes from the current font and commands. layoutLines then turns
 * each new item into TextLine entries, with wrapLine breaking text at spaces or newlines within
 * the text width. handleKey scrolls by changing firstVisible, and paint draws lines from there, a
 * scroll thumb and both command labels, going through the buffer when one exists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.mobileap.utils.Tools;

/**
 * Scrollable page that wraps its text items into lines of the available
 * width, shows image items on lines of their own and draws a scroll bar
 * and the soft key labels.
 */
public abstract class TextPageScreen extends ListCanvas {

    /**
     * TextLine entries built from items; processedCount counts the items already laid out.
     */
    private Vector lines = null;
    private int topMargin;
    private int rightMargin;
    private int leftMargin;
    private int textY;
    private int textWidth;
    private int textHeight;
    private int scrollThumbY;
    private int processedCount;
    private static Image background = null;

    public TextPageScreen(String title) {
        super(title);
        background = SelectionMenu.background;
        // The left and right margins narrow the wrap width, and the top margin is where the first
        // line and the scroll thumb start.
        setMargins(12, 25, 12);
        textY = topMargin;
        scrollThumbY = topMargin;
        processedCount = 0;
    }

    protected final void pointerPressed(int x, int y) {
        // A tap counts only in the soft-key strip at the bottom and within commandWidth plus 6
        // pixels of either edge. The right corner triggers backCommand when one is set, and the
        // left corner triggers softCommand.
        if (y >= ListCanvas.screenHeight - softKeyHeight && (x <= 6 + commandWidth || x >= ListCanvas.screenWidth - commandWidth - 6)) {
            if (x > ListCanvas.screenWidth - commandWidth - 6) {
                if (backCommand == null) return;
                commandAction(backCommand, this);
                return;
            }
            commandAction(softCommand, this);
        }
    }

    public final void setMargins(int left, int top, int right) {
        leftMargin = left;
        topMargin = top;
        rightMargin = right;
    }

    private void layoutLines() {
        // Only items added since the last call are laid out, starting at processedCount; with
        // processedCount 0, the lines are rebuilt from scratch. Each image item (type 1) gets a
        // line of its own with empty text, which the next text item may fill.
        if (lines == null) {
            lines = new Vector();
        } else if (processedCount == 0) {
            lines.removeAllElements();
        }

        for (int i = processedCount; i < items.size(); i++) {
            if (getItemType(i) == 1) {
                TextLine textLine = new TextLine(this, (Image) items.elementAt(i), "");
                lines.addElement(textLine);
            } else {

                // text following an image without text continues on the image's line
                if (lines.size() > 0 && ((TextLine) lines.lastElement()).image != null && ((TextLine) lines.lastElement()).text == "") {
                    TextLine imageLine = (TextLine) lines.lastElement();
                    wrapLine(i, imageLine);
                } else {
                    wrapLine(i, null);
                }
            }
        }

        processedCount = items.size();
    }

    final void handleKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
                // firstVisible is the index of the top visible line and is kept between 0 and the
                // line count minus the visible rows.
                if (--firstVisible < 0) {
                    firstVisible = 0;
                }
                break;
            case Canvas.DOWN:
                // Example: with 12 lines and 5 visible, firstVisible stops at 7; when all lines
                // fit, it stays 0.
                if (++firstVisible + visibleLines > lines.size()) {
                    firstVisible = (lines.size() > visibleLines ? lines.size() - visibleLines : 0);
                }
                break;
        }
        repaint();
        serviceRepaints();
    }

    final void refresh() {
        if (title != null) {
            titleX = Tools.center(screenWidth, textRenderer.stringWidth(title));
        }
        // Sizes must be set before layoutLines, because wrapLine reads this.textWidth.
        rowHeight = lineHeight + 3;
        softKeyHeight = fontHeight + 2;
        // commandWidth is the wider of the two command labels and sets the tap areas in
        // pointerPressed.
        int textWidth = (softCommand != null) ? textRenderer.stringWidth(softCommand.getLabel()) : 0;
        if (backCommand != null) {
            if (textRenderer.stringWidth(backCommand.getLabel()) > textWidth) {
                textWidth = textRenderer.stringWidth(backCommand.getLabel());
            }
        }
        commandWidth = textWidth;
        this.textWidth = screenWidth - leftMargin - rightMargin;
        // Three rows and the soft-key strip are kept out of the text area; textHeight is the range
        // the scroll thumb moves over.
        this.textHeight = screenHeight - topMargin - softKeyHeight - 3 * rowHeight;
        layoutLines();
        int height = screenHeight - topMargin - softKeyHeight - 3 * rowHeight;
        // A partly visible row still counts: a height of 100 with rowHeight 15 gives 6 full rows
        // plus a remainder, so 7.
        visibleLines = height / rowHeight;
        visibleLines += (height % rowHeight > 0 ? 1 : 0);
        repaint();
        serviceRepaints();
    }

    private void wrapLine(int itemId, TextLine textLine) {
        // Wraps item itemId into lines and appends them. A given textLine is an image line that
        // takes the first piece. j marks the start of the current piece, and i marks the scan
        // position.
        int i = 0, j = 0;
        int textWidth = 0;
        TextLine nextLine = textLine;
        int length = ((String) items.elementAt(itemId)).length();

        while (i < length) {
            textWidth = 0;
            // A line beside an image has the image's width less.
            int lineWidth = this.textWidth - (nextLine == null ? 0 : nextLine.image.getWidth());
            // The width test comes before each character is added, so i stops one past the first
            // character that overflows. Example with 6-pixel characters and lineWidth 20: the
            // width reaches 6, 12, 18 and 24, and i ends at 4.
            for (; i < length && textWidth <= lineWidth; i++) {
                textWidth += textRenderer.charWidth(((String) items.elementAt(itemId)).charAt(i));
            }
            String string = ((String) items.elementAt(itemId)).substring(j, i);
            int lineStart = j;

            int index;
            if ((index = string.indexOf("\n")) > -1) {
                // index is relative to the substring, so lineStart is added back to get a position in
                // the whole item.
                j = index + lineStart;
                string = (((String) items.elementAt(itemId)).substring(lineStart, j));
                if (nextLine == null) {
                    nextLine = new TextLine(this, null, string);
                } else {
                    nextLine.text = string;
                }
                // The contains test keeps an image line, which is already in lines, from being
                // added a second time.
                if (!lines.contains(nextLine)) {
                    lines.addElement(nextLine);
                }
                nextLine = null;

                // The newline itself is skipped, and scanning restarts right after it.
                j++;
                i = j;
            } else {
                // step back to the last space so that words are not split
                String lastChar = ((String) items.elementAt(itemId)).substring(i - 1, i);

                // Walks back until the character before i is a space; the space ends the current
                // line. A word wider than the line has no space to break at and is cut at the width.
                int end = i;
                for (; i > lineStart + 1 && i < ((String) items.elementAt(itemId)).length() && !lastChar.equals(" ");
                        i--, lastChar = ((String) items.elementAt(itemId)).substring(i - 1, i)) {
                }
                // Example with "ab cd ef" and the scan ending at 4: the walk stops at 3, just
                // after the space, giving "ab ", and the next line starts at "cd". For "abcdefgh"
                // no space is found and i becomes 3, giving "abc", the part that fit. When the
                // scan reached the end of the item, the remainder is taken whole.
                if (i < length && !lastChar.equals(" ")) {
                    i = end - 1;
                }
                String line = ((String) items.elementAt(itemId)).substring(lineStart, i);
                if (nextLine == null) {
                    nextLine = new TextLine(this, null, line);
                } else {
                    nextLine.text = line;
                }
                if (!lines.contains(nextLine)) {
                    lines.addElement(nextLine);
                }
                nextLine = null;
                // The space stays at the end of this line, so the next line starts with the
                // following word.
                j = i;

            }
        }
    }

    public final synchronized void paint(Graphics g) {
        Graphics g2 = null;
        // With a buffer, everything is drawn off screen first and copied to the real Graphics at
        // the end.
        if (buffer != null) {
            g2 = g;
            g = buffer.getGraphics();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The shared menu background is skipped while SelectionMenu.inGame is set.
        if (background != null && !SelectionMenu.inGame) {
            int imageWidth = background.getWidth();
            int imageHeight = background.getHeight();
            g.drawImage(background,
                    Tools.center(screenWidth, imageWidth),
                    Tools.center(screenHeight, imageHeight), Graphics.TOP | Graphics.LEFT);
        }
        drawTitle(g);
        drawBackground(g);
        int y = textY;
        // Draws at most one screen of lines starting at firstVisible.
        int count = visibleLines < lines.size() ? visibleLines : lines.size();

        FontRenderer.highlight = false;
        for (int i = 0; i < count; i++) {
            TextLine textLine = (TextLine) lines.elementAt(i + firstVisible);
            int x = leftMargin;
            if (textLine.image != null) {
                g.drawImage(textLine.image, x, y, Graphics.TOP | Graphics.LEFT);
                x += textLine.image.getWidth();
            }

            if (textLine.text != null) {
                textRenderer.drawString(g, x, y, textLine.text);
            }
            y += textLine.height;
        }
        FontRenderer.highlight = false;

        // Example: textHeight 100, topMargin 12, 12 lines with 5 visible and firstVisible 7 give 7
        // * 90 / 7 + 12 = 102.
        if (lines.size() - visibleLines > 0) {
            // The thumb moves over textHeight minus its own 10 pixels of height as firstVisible goes
            // from 0 to its maximum.
            scrollThumbY = firstVisible * (textHeight - 10) / (lines.size() - visibleLines) + topMargin;
            g.setColor(0xFFFFFF);
            g.fillRect(127, scrollThumbY, 2, 10);
        }
        drawSoftKeys(g);
        if (g2 != null) {
            g2.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawLine(-1, -1, -1, -1);
    }

    private void drawTitle(Graphics g) {
        if (title != null) {
            // Frame state 2 of the shared resources sheet forms the title bar behind the text that
            // refresh centred at titleX.
            resources.setState(2);
            resources.draw(g, 6, 0);
            textRenderer.drawString(g, titleX, 3, title);
        }
    }

    /**
     * Draws two "soft" buttons on screen in corresponding corner of screen.
     *
     * @param g
     */
    private void drawSoftKeys(Graphics g) {
        if (softCommand != null && textRenderer != null) {
            // Both labels sit at a fixed y of 165, the soft label at x 0 and the back label
            // right-aligned.
            textRenderer.drawString(g, 0, 165, softCommand.getLabel());
        }
        if (backCommand != null && textRenderer != null) {
            textRenderer.drawString(g, screenWidth - textRenderer.stringWidth(backCommand.getLabel()), 165, backCommand.getLabel());
        }
    }

    private static void drawBackground(Graphics g) {
        // Builds the frame from sprite rows: state 3 for the top, state 4 repeated for the middle
        // and state 5 for the bottom. Each row is drawn twice, clipped to the left and then the
        // right half, with the frame at x 0 and x 12. The clip is set again before every draw
        // because SpriteAnimation.draw resets it to the whole screen.
        resources.setState(3);
        g.setClip(0, resources.frameHeight, screenWidth >> 1, resources.frameHeight);
        resources.draw(g, 0, resources.frameHeight);
        g.setClip(screenWidth >> 1, resources.frameHeight, screenWidth >> 1, resources.frameHeight);
        resources.draw(g, 12, resources.frameHeight);

        resources.setState(4);
        int y = (resources.frameHeight) * 2 - 1;

        // The middle rows fill the height left after three frame heights and one text line.
        int middleLines = (screenHeight - resources.frameHeight * 3 - textRenderer.getLineHeight()) / resources.frameHeight;
        for (int i = 0; i < middleLines; i++) {

            g.setClip(0, y, screenWidth >> 1, resources.frameHeight);
            resources.draw(g, 0, y);
            g.setClip(screenWidth >> 1, y, screenWidth >> 1, resources.frameHeight);
            resources.draw(g, 12, y);
            // Consecutive middle rows overlap by one pixel.
            y += resources.frameHeight - 1;
        }

        resources.setState(5);
        g.setClip(0, y, screenWidth >> 1, resources.frameHeight);
        resources.draw(g, 0, y);
        g.setClip(screenWidth >> 1, y, screenWidth >> 1, resources.frameHeight);
        resources.draw(g, 12, y);
    }

    final void onFire() {
    }
}
