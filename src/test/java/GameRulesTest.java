/*
 * Checks the game rules on the static 8 by 8 board in GameState, indexed as [column][row]. The
 * tests cover when a round ends and who wins, how a taken value is scored, which column each bot
 * level aims for, the value range of a new board, and how ScoreStore reorders its top three. The
 * board arrays are allocated once and shared by all tests, and each board test first sets every
 * cell through fill.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of a round, the bot's choice and the high-score table. */
class GameRulesTest {

    @BeforeAll
    static void board() {
        GameState.availability = new int[8][8];
        GameState.values = new int[8][8];
        GameScreen.droppingCell = new Point();
    }

    static void fill(int availability, int value) {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                GameState.availability[i][j] = availability;
                GameState.values[i][j] = value;
            }
        }
    }

    @Test
    void roundEndsOnlyWhenTheSideToMoveHasNoFreeCellInItsLine() {
        // The cursor is at column 3, row 5, and only [3][0] is free. In phase 0 the opponent looks
        // along row 5 and finds nothing, so the round ends (phase 2); at 4 to 4 the outcome is 2.
        fill(0, 1);
        CursorController.column = 3;
        CursorController.row = 5;
        GameState.availability[3][0] = 1; // in the column: the player's line, not the opponent's
        GameState.phase = 0;               // the player has moved; the opponent picks along row 5
        GameState.playerScore = 4;
        GameState.opponentScore = 4;
        GameState.checkWinner();
        assertEquals(2, GameState.phase);
        assertEquals(2, GameScreen.outcome, "a tie is not a win");

        // A free cell at [7][5] lies in row 5, so the round goes on.
        GameState.availability[7][5] = 1;
        GameState.phase = 0;
        GameState.checkWinner();
        assertEquals(0, GameState.phase);

        // In phase 1 the player looks down column 3, where [3][0] is still free; once that cell is
        // cleared the round ends with outcome 1, the player's 9 against 4.
        GameState.phase = 1;               // the opponent has moved; the player picks along column 3
        GameState.playerScore = 9;
        GameState.checkWinner();
        assertEquals(1, GameState.phase);
        GameState.availability[3][0] = 0;
        GameState.checkWinner();
        assertEquals(2, GameState.phase);
        assertEquals(1, GameScreen.outcome);
    }

    @Test
    void takenValueGoesToTheSideWhoseTurnItIs() {
        fill(1, 0);
        CursorController.column = 2;
        CursorController.row = 6;
        GameState.values[2][6] = -3;
        GameState.playerScore = 5;
        GameState.opponentScore = 1;
        GameState.phase = 0;
        // Both calls read the same cell, -3: in phase 0 it goes to the player (5 to 2), in phase 1
        // to the opponent (1 to -2).
        GameState.accumulate();
        GameState.phase = 1;
        GameState.accumulate();
        assertEquals(2, GameState.playerScore);
        assertEquals(-2, GameState.opponentScore);
    }

    @Test
    void easyBotTakesTheBestCellHardBotAlsoWeighsThePlayersReply() {
        fill(0, 0);
        CursorController.row = 0;
        GameState.playerScore = 0;
        GameState.opponentScore = 0;
        // Row 0 offers 8 in column 3 and 6 in column 5; row 4 holds the player's reply in those
        // columns, 7 and 1.
        int[][] row = {{3, 8}, {5, 6}};          // column, value: 8 leaves the player a 7 in column 3
        for (int[] c : row) {
            GameState.availability[c[0]][0] = 1;
            GameState.values[c[0]][0] = c[1];
        }
        GameState.availability[3][4] = 1;
        GameState.values[3][4] = 7;
        GameState.availability[5][4] = 1;
        GameState.values[5][4] = 1;

        // target starts at -10 so that a call which sets nothing shows up. Level 1 takes the
        // larger value, column 3.
        GameScreen.gameType = 1;
        CursorController.target = -10;
        CursorController.chooseMove();
        assertEquals(3, CursorController.target);

        // Level 2 is expected to prefer column 5, where 6 leaves the player only 1, over column 3,
        // where 8 leaves a reply of 7.
        GameScreen.gameType = 2;
        CursorController.target = -10;
        CursorController.chooseMove();
        assertEquals(5, CursorController.target);
    }

    @Test
    void newBoardHoldsValuesFromMinusFourToEightButNeverZero() {
        boolean low = false, high = false;
        // Two hundred new boards make it likely that both ends of the range, -4 and 8, turn up;
        // every cell must also be free after a reset.
        for (int n = 0; n < 200; n++) {
            GameState.resetBoard();
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    int v = GameState.values[i][j];
                    assertTrue(v >= -4 && v <= 8 && v != 0, "value " + v);
                    low |= v == -4;
                    high |= v == 8;
                    assertEquals(1, GameState.availability[i][j]);
                }
            }
        }
        assertTrue(low && high);
    }

    @Test
    void newHighScoreTakesTheHighestPlaceItBeatsAndATieDoesNotDisplace() throws Exception {
        Phone phone = Phone.start();
        GameScreen.gameType = 2;
        // Level 2's table starts 50, 30, 10. A score of 40 beats 30 and takes place 2, pushing P2
        // with 30 down to place 3 and P3 out; a second 30 only ties place 3 and leaves it
        // unchanged.
        int[] scores = {50, 30, 10};
        for (int place = 1; place <= 3; place++) {
            ScoreStore.setScore(2, place, scores[place - 1]);
            ScoreStore.setName(2, place, "P" + place);
        }
        phone.midlet.addHighScore("NEW", 40);
        assertEquals("P1", ScoreStore.getName(2, 1));
        assertEquals("NEW", ScoreStore.getName(2, 2));
        assertEquals(40, ScoreStore.getScore(2, 2));
        assertEquals("P2", ScoreStore.getName(2, 3));
        assertEquals(30, ScoreStore.getScore(2, 3));
        phone.midlet.addHighScore("TIE", 30);
        assertNotEquals("TIE", ScoreStore.getName(2, 3));
        assertEquals("MASTER", ScoreStore.getName(1, 1), "the other level is untouched");
    }
}
