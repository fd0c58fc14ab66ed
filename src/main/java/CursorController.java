/*
 * Moves a selection cursor over an 8x8 board of 16-pixel cells and slides its sprite from cell to
 * cell. move steps the column or row by one with wrap-around and sets a pixel offset that points
 * back toward the old cell. Each paint redraws the old and new cells, draws the sprite, then lets
 * animate pull the offsets toward zero; once both are zero, paintPreviousCell releases the moving
 * lock so the next move is accepted. For automated play, chooseMove picks a target column in the
 * current row, and stepTowardTarget issues moves until the cursor stands on it, then taps. reset
 * must run first so the sprite is loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class CursorController {
    public static int column,row;
    private static int originX, originY;//this is where the grid starts
    /**
     * Pixel lag of the sprite behind its cell: move sets it to plus or minus 16 and each paint
     * brings it 2 px back toward 0. For example, a move up sets offsetY to 16, which settles after
     * 8 paints.
     */
    public static int offsetX=0,offsetY=0;
    public static boolean moving=false;
    /**
     * Column or row the automated player is heading for. -10 means none, and chooseMove treats any
     * value of 0 or more as already decided.
     */
    public static int target=-10;
    private static int frameTick;
    private static int frame;
    protected static SpriteAnimation sprite=null;

    /**
     * Loads the sprite and puts the cursor at column 1, row 1 with no slide or target pending. The
     * board origin sits 2 px in from the left and one pixel below GameScreen.boardOrigin.y,
     * clamped to 0.
     */
    public static void reset() {
        sprite=ResManager.getSprite(5);
        originX=2;
        originY=GameScreen.boardOrigin.y+1;
        if (originX<0) originX=0;
        if (originY<0) originY=0;
        column=1;
        row=1;
        offsetX=0;offsetY=0;
        moving=false;
        target=-10;
        frameTick=0;
        frame=15;
    }

    public static void move(int axis) {
        GameScreen.keyTicks++;
        // Calls made while GameScreen.keyTicks is between 6 and 24 are ignored, so a held key
        // steps during its first five calls and again from call 25 on; calls are also refused
        // while a slide is running.
        if (GameScreen.keyTicks>5&&GameScreen.keyTicks<25) return;
        if (moving) return;
        // Remembers the cell being left so paintPreviousCell can redraw it until the slide finishes.
        GameScreen.previousCell.x=column;
        GameScreen.previousCell.y=row;
        // Without a held key, the pending move is dropped and nothing moves, although previousCell
        // has already been set to the current cell.
        if (!GameScreen.keyHeld) {
            GameScreen.pendingMove=-1;
            return;
        }
        //0: row up, 1: column right, 2: row down, 3: column left (wrapping around the 8x8 grid)
        switch (axis) {
            case 0:
                row--;
                offsetY=16;
                if (row<0) row=7;
                break;
            case 1:
                column++;
                offsetX=-16;
                if (column>=8) column=0;
                break;
            case 2:
                row++;
                offsetY=-16;
                if (row>=8) row=0;
                break;
            case 3:
                column--;
                offsetX=16;
                if (column<0) column=7;
                break;
        }
        // Blocks further moves until paintPreviousCell sees both offsets back at 0.
        moving=true;
    }

    public static void paint(Graphics g) {
        //draw the tile
        if (GameScreen.previousCell.x>=0) {
            paintPreviousCell(g);
            GameScreen.drawCell(g,column,row);
        }
        paintSprite(g);
    }
    /**
     * Ends a slide: once both offsets are back at 0, it releases the moving lock and marks
     * previousCell as empty with -10.
     */
    private static void paintPreviousCell(Graphics g) {
        GameScreen.drawCell(g,GameScreen.previousCell.x,GameScreen.previousCell.y);
        if (offsetX==0&&offsetY==0) {
            moving=false;
            GameScreen.previousCell.x=GameScreen.previousCell.y=-10;
        }
    }

    /**
     * Sets target to a column of the current row. count is the number of open cells in column 1
     * and count2 the number of open cells in the current row.
     */
    public static synchronized void chooseMove() {//decides position of the next step
        if (target>=0) return;
        //no need to rerun this method once a move has been decided
        int score=-100;
        int count=0,count2=0;
        for (int c=0;c<=7;c++) {
            count+=GameState.availability[1][c];
            count2+=GameState.availability[c][row];
        }
        // If column 1 has a single open cell, that cell is in this row, and its value would lift
        // GameState.opponentScore to at least playerScore, column 1 is chosen at once.
        if (count==1&&GameState.availability[1][row]==1&&GameState.opponentScore+GameState.values[1][row]>=GameState.playerScore) { //we have option for one forced move
            setTarget(1);
            return;
        }
        switch (GameScreen.gameType) {
            // Game type 1 takes the highest-valued open cell in the row; on a tie the leftmost
            // cell stays chosen, since only a strictly greater value replaces it.
            case 1:
                if (target<0) {
                    for (int c=0;c<=7;c++) {
                        if (GameState.availability[c][row]==1) {
                            if (GameState.values[c][row]>score) {
                                //this cell is "winning"
                                if (c!=1||(count!=1||count2<=1)) {
                                    //the last cell of column 1 is only taken when at most one cell is left in the row
                                    score=GameState.values[c][row];
                                    setTarget(c);

                                }
                            }
                        }
                    }
                }
                break;
            // Game type 2 scores each cell as its value minus the best other open value in its
            // column. For example, value 5 with a best of 3 gives 2, and a column with no other
            // open cell gives 5+100 = 105.
            case 2:
                if (target<0) {
                    for (int c=0;c<=7;c++) {
                        if (GameState.availability[c][row]==1) {
                            if (GameState.values[c][row]-maxScoreExcept(c,row)>score) {
                                //this cell is better
                                //pick a move where the enemy will only gain the smallest amount
                                //of points possible
                                if (c!=1||(count!=1||count2<=1)) {
                                    score=GameState.values[c][row]-maxScoreExcept(c,row);
                                    setTarget(c);

                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns the largest value among open cells of the given column, skipping the row passed as
     * except, or -100 when no such cell is open.
     */
    private static int maxScoreExcept(int column, int except) {
        int max=-100;
        for (int r=0;r<=7;r++) {
            if (GameState.availability[column][r]==1&&GameState.values[column][r]>max&&r!=except) max=GameState.values[column][r];
        }
        return max;
    }

    /**
     * Steps each offset 2 px toward zero without overshooting, so a 16 px slide ends after 8
     * calls. frame starts at 15, advances on every call after the first and wraps from 16 to 0.
     */
    private static void animate() {
        if (offsetX>0) {
            offsetX-=2;
            if (offsetX<0) offsetX=0;
        }
        if (offsetX<0) {
            offsetX+=2;
            if (offsetX>0) offsetX=0;
        }
        if (offsetY>0) {
            offsetY-=2;
            if (offsetY<0) offsetY=0;
        }
        if (offsetY<0) {
            offsetY+=2;
            if (offsetY>0) offsetY=0;
        }
        if (frameTick==1) { //update the spinning selector
            frame++;
            frameTick=0;
        }
        frameTick++;
        if (frame>15) frame-=16;
    }

    /**
     * Records the chosen position and sets GameScreen.outcome to 4.
     */
    public static void setTarget(int position) {
        GameScreen.outcome=4;
        target=position;
    }

    /**
     * Called repeatedly. In phase 0 it compares row with target and in phase 1 it compares column,
     * requesting one step per call toward the target and tapping once they match. keyHeld is set
     * first because move discards a step when no key is held.
     */
    public static void stepTowardTarget() {
        if (target==-10) return;
        switch (GameState.phase) {
            case 0:
                if (row<target) {
                    GameScreen.keyHeld=true;
                    GameScreen.requestMove(2);
                }
                if (row>target) {
                    GameScreen.keyHeld=true;
                    GameScreen.requestMove(0);
                }
                if (row==target) {
                    GameScreen.onTap();
                    return;
                }
                break;
            case 1:
                if (column<target) {
                    GameScreen.keyHeld=true;
                    GameScreen.requestMove(1);
                }
                if (column>target) {
                    GameScreen.keyHeld=true;
                    GameScreen.requestMove(3);
                }
                if (column==target) {
                    GameScreen.onTap();
                    return;
                }
                break;
        }
    }

    /**
     * Draws the sprite at its cell plus the slide offset, inside a square clip of side
     * GameScreen.messageY starting at the board origin.
     */
    private static void paintSprite(Graphics g) {
        g.setClip(originX,originY,GameScreen.messageY,GameScreen.messageY);
        // After a move wraps across an edge, a second copy is drawn one board width (128 px) away,
        // so the sprite leaves one side while entering the other. For example, after wrapping from
        // row 0 to row 7, the copy starts at origin y+0 and slides up out of the clip, while the
        // main sprite moves from y+128 to y+112.
        if (column==0&&offsetX<0) sprite.draw(g,originX+(8+column)*16+offsetX,originY+row*16+offsetY);
        if (column==7&&offsetX>0) sprite.draw(g,originX+(column-8)*16+offsetX,originY+row*16+offsetY);
        if (row==0&&offsetY<0) sprite.draw(g,originX+column*16+offsetX,originY+(8+row)*16+offsetY);
        if (row==7&&offsetY>0) sprite.draw(g,originX+column*16+offsetX,originY+(row-8)*16+offsetY);
        g.setClip(originX,originY,GameScreen.messageY,GameScreen.messageY);
        // drawAndAdvance steps the sprite's own animation. animate runs after drawing, so this
        // frame shows the offset before it shrinks.
        sprite.drawAndAdvance(g,originX+column*16+offsetX,originY+row*16+offsetY);
        animate();
    }
}
