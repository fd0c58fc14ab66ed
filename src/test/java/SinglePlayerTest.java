/*
 * Plays single-player and hot-seat rounds through Phone key presses and checks the static board
 * state in GameState, CursorController and GameScreen after each move. Boards are indexed
 * [column][row]. The first test traces the player taking a cell in the cursor's column and the bot
 * answering in that cell's row. rig closes the board down to chosen free cells so a round's
 * outcome is fixed. Save and load are checked against a snapshot of the board taken before
 * switching to a hard game.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/** Single player, hot seat, the in-game menu's save and load, high scores and the first-move setting. */
class SinglePlayerTest {

    /** From the main menu into a game against the easy bot, naming the player on the way. */
    static Phone easyGame() throws Exception {
        // The name form comes up before this first game, and anna is saved in upper case.
        Phone phone = Phone.start().toMainMenu();
        phone.choose("singleplayer").waitForMenu("easy");
        phone.choose("easy");
        phone.waitFor("name form", () -> LocaleStrings.getString("player_name").equals(phone.current().getTitle()));
        LoginForm.nickField.setString("anna");
        phone.command("OK").waitFor("board", () -> phone.current() == GameMIDlet.game);
        return phone;
    }

    /** Leaves only the given cells free, each with its value. */
    static void rig(int[][] cells) {
        // Every cell is closed first. Only the listed {column, row, value} cells open, and the
        // values of other cells are left as they were.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                GameState.availability[i][j] = 0;
            }
        }
        for (int[] c : cells) {
            GameState.availability[c[0]][c[1]] = 1;
            GameState.values[c[0]][c[1]] = c[2];
        }
    }

    @Test
    void playerTakesACellAndTheBotAnswersAlongTheRow() throws Exception {
        Phone phone = easyGame();
        assertEquals("ANNA", GameScreen.localName);
        assertEquals(1, GameScreen.gameType);
        assertEquals(0, GameState.phase);
        // '8' moves the cursor down to row 2 of column 1, and the wait holds until the slide ends.
        phone.key('8').waitFor("cursor down", () -> CursorController.row == 2 && !CursorController.moving);
        int value = GameState.values[1][2];
        phone.key('5').waitFor("bot's turn", () -> GameState.phase == 1);
        // Taking a cell adds its value to the player's score and closes the cell.
        assertEquals(value, GameState.playerScore);
        assertEquals(0, GameState.availability[1][2]);
        phone.waitFor("bot's move", () -> GameState.phase == 0);
        // The bot's pick moves the cursor to its cell, which stays in row 2, the row of the
        // player's pick.
        int taken = CursorController.column;
        assertEquals(2, CursorController.row);
        assertEquals(0, GameState.availability[taken][2]);
        assertEquals(GameState.values[taken][2], GameState.opponentScore);
    }

    @Test
    void winningRoundEntersTheHighScoreTable() throws Exception {
        Phone phone = easyGame();
        // With only (1, 1) free and worth 7, the first '5' takes it and no moves are left, so the
        // round ends as a win.
        rig(new int[][] {{1, 1, 7}});
        phone.key('5').waitFor("round over", () -> GameState.phase == 2 && GameScreen.outcome == 1);
        phone.key('5').waitFor("name entry", () -> phone.current() instanceof ResultScreen);
        phone.command("OK").waitFor("table", () -> phone.current() instanceof MessageScreen);
        // The win is entered in the score table at (1, 1), under the player's name with its 7
        // points.
        assertEquals("ANNA", ScoreStore.getName(1, 1));
        assertEquals(7, ScoreStore.getScore(1, 1));
        // RIGHT from the table starts a new round with scores reset.
        phone.key(Phone.RIGHT).waitFor("new round", () -> phone.current() == GameMIDlet.game && GameState.phase == 0);
        assertEquals(0, GameState.playerScore);
    }

    @Test
    void losingRoundRestartsOnAKey() throws Exception {
        Phone phone = easyGame();
        // The same single cell worth -3 leaves the player behind, giving outcome 2. '5' then deals
        // a fresh board where (1, 1) is free again.
        rig(new int[][] {{1, 1, -3}});
        phone.key('5').waitFor("round over", () -> GameState.phase == 2 && GameScreen.outcome == 2);
        phone.key('5').waitFor("new round", () -> GameState.phase == 0 && GameState.availability[1][1] == 1);
        assertEquals(0, GameState.playerScore);
    }

    @Test
    void savedGameLoadsWithBoardTurnAndBotAndSurvivesARestart() throws Exception {
        Phone phone = easyGame();
        // pending must also be false, so the snapshot is taken only after the bot's move has fully
        // finished.
        phone.key('5').waitFor("bot's move", () -> GameState.phase == 0 && GameState.opponentScore != 0 && !GameState.pending);
        int player = GameState.playerScore, opponent = GameState.opponentScore, row = CursorController.row;
        // Each row array is cloned, since the game keeps changing the same arrays.
        int[][] values = new int[8][];
        for (int i = 0; i < 8; i++) {
            values[i] = GameState.values[i].clone();
        }
        phone.key(Phone.RIGHT).waitForMenu("continue");
        phone.choose("save_game").waitForMenu("saved");
        phone.key(Phone.RIGHT).waitFor("board", () -> phone.current() == GameMIDlet.game);

        phone.key(Phone.RIGHT).waitForMenu("continue");
        phone.choose("new_game").waitForMenu("easy");
        // A hard game (type 2) replaces the easy one before loading, so the load must bring type 1
        // back.
        phone.choose("hard").waitFor("board", () -> phone.current() == GameMIDlet.game);
        assertEquals(2, GameScreen.gameType);
        phone.key(Phone.RIGHT).waitForMenu("continue");
        phone.choose("load_game").waitForMenu("loaded");
        phone.key(Phone.RIGHT).waitFor("board", () -> phone.current() == GameMIDlet.game);
        assertEquals(1, GameScreen.gameType);
        assertEquals(player, GameState.playerScore);
        assertEquals(opponent, GameState.opponentScore);
        assertEquals(row, CursorController.row);
        assertEquals(0, GameState.phase);
        for (int i = 0; i < 8; i++) {
            assertTrue(java.util.Arrays.equals(values[i], GameState.values[i]));
        }
        // The loaded cursor cell may already be taken, so the cursor moves down until it reaches a
        // free cell.
        while (GameState.availability[CursorController.column][CursorController.row] != 1) {
            phone.key('8').waitFor("cursor down", () -> !CursorController.moving);
        }
        // After loading, the bot still answers a move, or the round ends if that move was the
        // last.
        phone.key('5').waitFor("the bot plays on", () -> GameState.opponentScore != opponent || GameState.phase == 2);

        // Clearing display and booting again shows that the save persists: item 1 of the
        // single-player menu becomes load_game.
        GameMIDlet.display = null;
        Phone again = Phone.boot().toMainMenu();
        again.choose("singleplayer").waitForMenu("singleplayer");
        assertEquals(LocaleStrings.getString("load_game"), again.midlet.gameCanvas.getItemText(1));
    }

    @Test
    void hotSeatPlayersTakeTurnsAlongColumnAndRow() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        // Saving a name up front keeps the name form from appearing.
        Codec.savePlayerName("BOB");
        phone.choose("multiplayer").waitForMenu("inet");
        phone.choose("hot_seat").waitForMenu("hot_seat");
        phone.choose("new_game").waitFor("board", () -> phone.current() == GameMIDlet.game);
        // Hot seat is game type 0, and '6' moves the cursor one column right at once.
        assertEquals(0, GameScreen.gameType);
        phone.key('6');
        assertEquals(1, CursorController.column);
        phone.key('5').waitFor("player 2", () -> GameState.phase == 1);
        // Player 2 moves within row 1 to column 2, and that cell's value goes to opponentScore.
        phone.key('6').waitFor("column right", () -> CursorController.column == 2 && !CursorController.moving);
        int value = GameState.values[2][1];
        phone.key('5').waitFor("player 1", () -> GameState.phase == 0);
        assertEquals(value, GameState.opponentScore);
    }

    @Test
    void firstMoveSettingDecidesWhoStarts() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        Codec.savePlayerName("BOB");
        phone.choose("settings").waitForMenu("settings");
        phone.choose("first_move").waitForMenu("first_move");
        phone.choose("player2");
        phone.key(Phone.RIGHT).waitForMenu("settings");
        // Choosing player2 sets GameMIDlet.difficulty to 1. The next easy game then opens with the
        // bot's move already made.
        assertEquals(1, GameMIDlet.difficulty);
        phone.key(Phone.RIGHT).waitForMenu("singleplayer");
        phone.choose("singleplayer").waitForMenu("easy");
        phone.choose("easy").waitFor("bot moves first", () -> GameState.phase == 0 && GameState.opponentScore != 0);
        assertEquals(0, GameState.playerScore);
    }

    @Test
    void highScoresShowBothLevels() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.choose("singleplayer").waitForMenu("easy");
        phone.choose("high_scores").waitFor("table", () -> phone.current() instanceof MessageScreen);
        String text = (String) ((MessageScreen) phone.current()).items.elementAt(0);
        assertTrue(text.startsWith(LocaleStrings.getString("easy") + ":"));
        assertTrue(text.contains(LocaleStrings.getString("hard") + ":"));
        // Six MASTER entries appear across the easy and hard sections. split counts them as the
        // number of pieces minus one.
        assertEquals(6, text.split("MASTER").length - 1);
        phone.key(Phone.RIGHT).waitForMenu("easy");
    }
}
