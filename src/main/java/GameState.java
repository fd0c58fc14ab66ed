/*
 * Keeps one round on an 8 by 8 board in static fields that GameScreen and CursorController also
 * read and write. phase selects the state: 0 and 1 are the turns whose scores accumulate feeds
 * (player, then opponent), 2 is a finished round, and 3 is a state in which update pauses the
 * screen while GameScreen.busy is set. accumulate adds the value under the cursor to the mover's
 * score, and checkWinner ends the round when the line the mover must use has no free cell.
 * resetBoard refills availability and values for a new round.
 */
import com.mobileap.utils.Utils;

/**
 * Scores and board state of a round: each board cell holds a value that is
 * added to the score of the side that takes it.
 */
public final class GameState {

    public static int phase;
    public static int playerScore;
    public static int opponentScore;
    public static int[][] availability;
    public static int[][] values;
    public static boolean pending;

    public static void update() {
        // In the turn phases nothing moves while GameScreen.droppingCell.x is non-negative.
        switch (phase) {
            case 0:
                if (GameScreen.droppingCell.x < 0) {
                    CursorController.stepTowardTarget();
                }
                break;
            case 1:
                if (GameScreen.droppingCell.x < 0) {
                    // Only game types 1 and 2 let CursorController choose the opponent's move;
                    // other types just step the cursor toward its current target.
                    if (GameScreen.gameType == 1 || GameScreen.gameType == 2) {
                        CursorController.chooseMove();
                    }
                    CursorController.stepTowardTarget();
                }
                break;
            case 2:
                // outcome 1 when the player leads, 2 otherwise
                if (playerScore > opponentScore) {
                    GameScreen.outcome = 1;
                    switch (GameScreen.gameType) {
                        case 0:
                        case 1:
                        case 2:
                            SoundManager.playPendingMusic();
                            return;
                        case 9:
                        case 11:
                            if (ServerConnection.state == 1) {
                                GameScreen.ready = false;
                            }
                            SoundManager.playPendingMusic();
                            return;
                        default:
                            return;
                    }
                } else {
                    // A tie also lands here, so equal scores give outcome 2.
                    GameScreen.outcome = 2;
                    switch (GameScreen.gameType) {
                        case 0:
                            SoundManager.playPendingMusic();
                            break;
                        case 10:
                        case 12:
                            if (ServerConnection.state == 1) {
                                GameScreen.ready = false;
                            }
                            SoundManager.playPendingMusic();
                            break;
                    }
                }
                break;
            case 3:
                if (GameScreen.busy) {
                    GameScreen.paused = true;
                }
                break;
        }
    }

    public static void accumulate() {
        switch (phase) {
            case 0:
                // Column and row come from the cursor, so this must run while the cursor is still
                // on the cell being scored.
                playerScore += values[CursorController.column][CursorController.row];
                break;
            case 1:
                opponentScore += values[CursorController.column][CursorController.row];
                break;
            default:
                break;
        }
        GameScreen.redrawInfo = true;
    }

    public static void checkWinner() {
        // A value of 1 in availability marks a free cell. In phase 0 only the cursor's row is
        // checked, and in phase 1 only its column. In any other phase no cell clears the flag, so
        // the round is declared over.
        boolean noFreeCell = true;
        for (int i = 0; i < 8; i++) {
            if (availability[i][CursorController.row] == 1 && phase == 0) {
                noFreeCell = false;
            }
            if (availability[CursorController.column][i] == 1 && phase == 1) {
                noFreeCell = false;
            }
        }
        if (noFreeCell) {
            phase = 2;
            if (playerScore > opponentScore) {
                GameScreen.outcome = 1;
            } else {
                GameScreen.outcome = 2;
            }
        }
    }

    public synchronized static void resetBoard() {
        for (int i = 0; i <= 7; i++) {
            for (int j = 0; j <= 7; j++) {
                availability[i][j] = 1;
            }
        }

        for (int i = 0; i <= 7; i++) {
            for (int j = 0; j <= 7; j++) {
                // Subtracting 7 and then lowering every non-positive result by one keeps zero off
                // the board: a draw of 7 gives 0 and becomes -1, while a draw of 8 gives 1.
                int temp = Utils.randomInt(4, 15) - 7;
                if (temp <= 0) {
                    temp--;
                }
                values[i][j] = temp;
            }
        }
        GameScreen.redrawBoard = true;
        pending = false;
    }
}
