/*
 * Draws a vertical menu on a ListCanvas: a background image, a title bar, a window of visibleRows
 * items starting at firstVisible, a cursor sprite and soft-key labels. It paints through the
 * off-screen buffer when one exists. Items and their Boolean flags are kept in parallel vectors,
 * and a true flag marks an item that is drawn greyed and skipped by selection and key handling.
 * refresh must run after the title, items or commands change, because it computes the row heights,
 * the visible row count and the per-item layout that paint uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.mobileap.utils.Tools;

/**
 * Scrolling menu that skips disabled items; firstVisible is the first visible row and selectedIndex
 * the highlighted one.
 */
public abstract class SelectionMenu extends ListCanvas {
    /**
     * Highlighted item. hoverIndex places the cursor sprite in align mode 1, and its value of -1
     * hides the sprite in every mode.
     */
    private int selectedIndex;
    private int hoverIndex;

    public int visibleRows;//number of rows that fit on the screen
    private int cursorX;
    private int alignMode;
    /**
     * Per-item cursor and text x positions, filled only by computeItemPositions in align mode 1.
     */
    private int[] itemX;
    private int[] textX;
    /**
     * Shared by every menu; the first constructor loads it from sprite 2 unless setBackground has
     * already supplied one.
     */
    protected static Image background=null;


    private SpriteAnimation cursorSprite=null;

    /** Set while a game is under way: menus then leave room for the game's soft-key bar. */
    protected static boolean inGame=false;


    /**
     * The cursor sprite is loaded per instance and set to frame 1. Alignment defaults to 2, and no
     * cursor shows until setHoverIndex is called.
     */
    public SelectionMenu(String title) {
        super(title);
        if (cursorSprite == null) {
            cursorSprite = ResManager.getSprite(4);
            cursorSprite.setFrame(1);
        }
        if (background==null) {
            background = ResManager.getSprite(2).getImage();
        }
        setOffset(75, 6);
        setAlignMode(2);
        hoverIndex=-1;
    }

    public final synchronized void paint(Graphics g) {
        Graphics g1 = null;
        if (buffer != null) {
            g1 = g;//draw into the off-screen buffer, copied to the screen at the end
            g = buffer.getGraphics();
        }
        // The whole screen is cleared to black, then the background is centred horizontally at the
        // top.
        g.setColor(0x000000);//no setClip here
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (background!=null) {
            int dim=background.getWidth();
            g.drawImage(background,Tools.center(screenWidth,dim),0,Graphics.TOP|Graphics.LEFT);
        }

        if (title != null) {
            // The title bar is drawn with resource state 2 at x 6; the title text is drawn only
            // when a textRenderer exists.
            resources.setState(2);
            resources.draw(g, 6, offsetY);
            if (textRenderer!=null) textRenderer.drawString(g,Tools.center(screenWidth,textRenderer.stringWidth(title)), 3+offsetY, title);
        }
        paintItems(g);

        // In align mode 1 the cursor follows the hovered row at its centred item's left edge. In
        // other modes it sits at cursorX on the selected row, but hoverIndex must still be set for
        // it to appear.
        if (hoverIndex >= 0 && cursorSprite!=null) {
            if (alignMode==1) {
                cursorSprite.draw(g, itemX[hoverIndex],offsetY+titleHeight+3+(hoverIndex-firstVisible)*rowHeight);
            } else {
                cursorSprite.draw(g, cursorX, offsetY+titleHeight+3+(selectedIndex-firstVisible)*rowHeight);
            }
        }
        paintSoftKeys(g);
        if (g1 != null) {
            g1.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        g.drawLine(-1,  -1,  -1,  -1);
    }

    /**
     * Returns an empty string for an empty list; otherwise index must be a valid position.
     */
    public final String getItemText(int index) {
        if (items.size() == 0) return "";
        return (String) items.elementAt(index);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int getHoverIndex() {
        return hoverIndex;
    }

    /**
     * With origin true, the index is checked against the list, and an out-of-range value leaves
     * the selection unchanged. For example, with item 0 disabled and item 1 enabled, selectItem(0,
     * true) sets 0, sees its flag and moves on to 1.
     */
    public final void selectItem(int index, boolean origin) {
        if (origin) {
            if (index < 0 || index >= items.size()) {
                return;
            }
            selectedIndex = index;
        }
        // A disabled item moves the selection to the next index after the current selection; with
        // origin false only the flag of the existing selection is checked.
        if (((Boolean)itemFlags.elementAt(selectedIndex)).booleanValue()) selectItem(selectedIndex+1,true);
    }

    /**
     * Out-of-range indexes are ignored, so -1 cannot be set here; only clearItems resets the hover
     * to -1.
     */
    public final void setHoverIndex(int index) {
        if (index >= 0 && index < items.size()) {
            hoverIndex = index;
        }
    }

    public final synchronized void resetSelection() {
        this.firstVisible = 0;
        selectItem(0,true);
    }

    /**
     * The selection is reset while items still exist. Each removeItem(0) shifts the remaining
     * items up, so removing index 0 size times empties the list; the commands and title are then
     * cleared.
     */
    public final synchronized void clearItems() {
        this.firstVisible = 0;
        hoverIndex = -1;
        selectItem(0,true);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            removeItem(0);
        }
        this.backCommand = null;
        this.softCommand = null;
        this.title = null;
    }

    public static void setBackground(Image background) {
        SelectionMenu.background=background;
    }

    /**
     * Ignored for an empty list. UP and DOWN move one step and wrap at both ends, and the method
     * calls itself again while the new item is disabled.
     */
    public final void handleKey(int keyCode) {
        if (itemFlags.size()<=0) return;
        switch (keyCode) {
            case UP:
                if (selectedIndex>0) {
                    selectedIndex--;
                    // Scrolls up once the selection reaches the top visible row, which keeps one
                    // row of context above it while possible.
                    if (selectedIndex<firstVisible+1) {
                        if (firstVisible!=0) firstVisible--;
                    }
                }
                else {
                    // Wrapping to the last item shows it in the bottom row: with 10 items and 6
                    // visible rows, firstVisible becomes 9-5 = 4.
                    selectedIndex=items.size()-1;
                    firstVisible=selectedIndex-(visibleRows-1);
                    if (firstVisible<0) firstVisible=0;
                }
                //skip disabled items
                if (((Boolean)itemFlags.elementAt(selectedIndex)).booleanValue()) handleKey(UP);
                break;
            case DOWN:
                if (selectedIndex<items.size()-1) {
                    selectedIndex++;
                    // Scrolls down when the selection would reach the bottom visible row, unless
                    // it is the last item, which may take that row. For example, with 6 visible
                    // rows and firstVisible 0, moving to index 5 gives 5 > 4 and the window starts
                    // at 1.
                    if (selectedIndex-firstVisible>visibleRows-2) {
                        if (selectedIndex!=items.size()-1) firstVisible++;
                    }
                }
                else {
                    selectedIndex=0;
                    firstVisible=0;
                }
                if (((Boolean) itemFlags.elementAt(selectedIndex)).booleanValue()) handleKey(DOWN);
                break;
        }
        // serviceRepaints makes the paint finish before the key handler returns.
        repaint();
        serviceRepaints();
    }

    /**
     * Values 0 to 3 are kept and anything else falls back to 0. The mode takes effect at the next
     * refresh, through layoutItems.
     */
    public final void setAlignMode(int align) {
        switch (align) {
            case 0:
                this.alignMode = 0;
                return;
            case 1:
                alignMode = 1;
                return;
            case 2:
                alignMode = 2;
                return;
            case 3:
                alignMode = 3;
                return;
            default:
                alignMode = 0;
                return;
        }
    }

    /**
     * Mode 0 measures each item's width, 1 computes centred positions for the hover cursor, 2 puts
     * the cursor at x 0, and 3 leaves the layout unchanged.
     */
    private void layoutItems(int alignMode) {
        switch (alignMode) {
            case 0:
                measureItems();
                return;
            case 1:
                computeItemPositions();
                return;
            case 2:
                resetCursorX();
                return;
            case 3:
                return;
            default:
                measureItems();
                return;
        }
    }

    private void measureItems() {
        getItemWidth(0);
        for (int i = 1; i < items.size(); i++) {
            getItemWidth(i);
        }
    }

    private void computeItemPositions() {
        itemX = new int[items.size()];
        textX = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // textX holds each item's centred left x; itemX puts the cursor
            // sprite 3 px to the left of it.
            textX[i] = Tools.center(screenWidth, this.getItemWidth(i));
            itemX[i] = textX[i] - cursorSprite.frameWidth - 3;
        }
    }

    private void resetCursorX() {
        this.cursorX = 0;
    }

    /**
     * Delivers List.SELECT_COMMAND to commandAction, as if the current selection had been chosen.
     */
    public final void onFire() {
        commandAction(List.SELECT_COMMAND,this);
    }

    /**
     * commandWidth becomes the width of the wider of the soft and back labels, or 0 when neither
     * command is set.
     */
    protected final void refresh() {
        int commandWidth = 0;
        if (title != null) {
            titleX = Tools.center(screenWidth, textRenderer.stringWidth(title));
            titleHeight = resources.frameHeight;
        } else {
            titleHeight = 0;
        }
        rowHeight = resources.frameHeight;
        softKeyHeight = fontHeight + 2;
        if (softCommand != null) commandWidth = textRenderer.stringWidth(softCommand.getLabel());
        if (backCommand != null && textRenderer.stringWidth(backCommand.getLabel()) > commandWidth) {
            commandWidth = textRenderer.stringWidth(backCommand.getLabel());
        }
        this.commandWidth = commandWidth;
        if (inGame) {
            // Rows fit into the space above the soft-key bar, 152 px in a game and 165
            // otherwise; e.g. (165-6-20)/20 = 6 rows.
            visibleRows=(152-offsetY-titleHeight)/rowHeight;
        }
        else visibleRows=(165-offsetY-titleHeight)/rowHeight;
        if (items.size() > 0) layoutItems(alignMode);
    }

    /**
     * Draws min(visibleRows, item count) rows starting at firstVisible. Each row background uses
     * state 6 when disabled and 0 otherwise, the selected row is drawn again in state 1 with the
     * clip widened to the whole screen, and the label is centred 3 px below the row top.
     */
    public final void paintItems(Graphics g) {
        int count =visibleRows;
        if (count<items.size()) {
            count =visibleRows;
        } else count=items.size();
        for (int i = 0; i <count; i++) {
            if (((Boolean)itemFlags.elementAt(firstVisible+i)).booleanValue()) {
                resources.setState(6);
            }
            else resources.setState(0);
            resources.draw(g, offsetX,offsetY+titleHeight + i * rowHeight);
            if ((firstVisible+i) == selectedIndex) {
                resources.setState(1);
                g.setClip(0, 0, screenWidth, screenHeight);
                resources.draw(g, offsetX,offsetY+titleHeight + i * rowHeight);
            }
            textRenderer.drawString(g,Tools.center(screenWidth, textRenderer.stringWidth((String) items.elementAt(firstVisible+i))), offsetY+titleHeight + 3 + i * rowHeight, (String) items.elementAt(firstVisible+i));
        }
    }

    /**
     * In a game the labels sit at y 162, placed with Tools.center in slots of 58 px from x 3 and
     * 44 px from x 86, and the overlay goes at x 67. Outside a game the soft label is flush left
     * and the back label flush right at y 165, with the overlay at x 60. The clip is reset to the
     * full canvas before the overlay is drawn.
     */
    private void paintSoftKeys(Graphics g) {
        if (inGame) {
            if (softCommand != null && textRenderer!=null) {
                textRenderer.drawString(g,3+Tools.center(textRenderer.stringWidth(softCommand.getLabel()),58), 162,
                        softCommand.getLabel());
            }
            if (backCommand != null && textRenderer!=null) {
                textRenderer.drawString(g,86+Tools.center(textRenderer.stringWidth(backCommand.getLabel()),44), 162,
                        backCommand.getLabel());
            }
            g.setClip(0, 0, getWidth(), getHeight());
            GameScreen.drawOverlay(g,67,165);
        }
        else {
            if (softCommand != null && textRenderer!=null) {
                textRenderer.drawString(g,0, 165,
                        softCommand.getLabel());
            }
            if (backCommand != null && textRenderer!=null) {
                textRenderer.drawString(g,screenWidth - textRenderer.stringWidth(backCommand.getLabel()), 165,
                        backCommand.getLabel());
            }
            g.setClip(0, 0, getWidth(), getHeight());
            GameScreen.drawOverlay(g,60,165);
        }
    }
}
