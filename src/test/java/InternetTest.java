/*
 * Plays internet games between the real MIDlet, logged in as ALICE, and a Peer logged in as BOB,
 * both connected to a GameServer on a local port. Before each test the server's address and port
 * go into Phone.props and the phone is walked to the internet menu; afterwards the server is
 * closed. No test sets the "net" property, so the login form's OK leads to a licence error. Logins
 * therefore go through logIn, which fills the form and calls GameConnection.connect directly.
 * hostAGameAndLetBobJoin sets up a running hosted game that several tests build on.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Internet play through the stand-in game server, behind the licence check. */
class InternetTest {
    GameServer server;
    Phone phone;

    @BeforeEach
    void serverAndPhone() throws Exception {
        server = new GameServer(0);
        server.start();
        // These are put in before Phone.start so the app finds this server's address and port
        // among its properties.
        Phone.props.put("server", "127.0.0.1");
        Phone.props.put("port", String.valueOf(server.getPort()));
        phone = Phone.start().toMainMenu();
        phone.choose("multiplayer").waitForMenu("inet");
        phone.choose("inet").waitForMenu("inet");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    String url() {
        return "socket://127.0.0.1:" + server.getPort();
    }

    /** Types into the login form, then logs in as LoginForm.login does once past the licence check. */
    void logIn(int op, String user, String password) throws Exception {
        // Fields 2 and 3 of the form take the user name and password; the operation number is
        // passed to connect unchanged.
        phone.waitFor("login form", () -> phone.current() instanceof LoginForm);
        LoginForm form = (LoginForm) phone.current();
        ((TextField) form.get(2)).setString(user);
        ((TextField) form.get(3)).setString(password);
        ((GameConnection) phone.midlet.link).connect(op, url(), user, password);
    }

    /** ALICE creates a game for BOB; BOB, a test client, joins it from his invited list. */
    Peer hostAGameAndLetBobJoin() throws Exception {
        phone.choose("new_game");
        logIn(7, "alice", "pw");
        // After the login, the opponent form asks whom to play; naming bob and pressing OK puts
        // ALICE in the waiting menu.
        phone.waitFor("opponent form", () -> phone.current() instanceof LoginForm
                && LocaleStrings.getString("create_game_label").equals(phone.current().getTitle()));
        LoginForm.oppField.setString("bob");
        phone.command("OK").waitForMenu("wait_opp");

        Peer bob = Peer.connect(server.getPort()).login(7, "bob", "pw");
        // Polls with request 24 until the first value of its reply is 1, giving up after 21 tries
        // about 100 ms apart; if the game never appeared, the assertion below then fails.
        for (int tries = 0; ; tries++) { // ALICE's flush thread sends the game within a moment
            bob.send(24, 4, "1.0.0");
            if ((Integer) bob.reply(24) == 1 || tries == 20) {
                break;
            }
            Thread.sleep(100);
        }
        // The chunk after the reply names the host. BOB then answers with 808 and gets an 811 byte
        // block starting with 1. He sends his own name on 16 and gets ALICE back, after which the
        // phone shows the board.
        assertEquals("ALICE", bob.next());
        bob.next();
        bob.send(808, "ALICE");
        byte[] blob = (byte[]) bob.reply(811);
        assertEquals(1, blob[0]);
        bob.send(16, "BOB");
        assertEquals("ALICE", bob.reply(16));
        phone.waitFor("board", () -> phone.current() == GameMIDlet.game);
        return bob;
    }

    @Test
    void licenceErrorWithoutTheNetProperty() throws Exception {
        phone.choose("new_game").waitFor("login form", () -> phone.current() instanceof LoginForm);
        LoginForm form = (LoginForm) phone.current();
        ((TextField) form.get(2)).setString("alice");
        ((TextField) form.get(3)).setString("pw");
        phone.command("OK").waitFor("licence error", () -> phone.current() instanceof MessageScreen);
        assertEquals(LocaleStrings.getString("licence"), ((MessageScreen) phone.current()).items.elementAt(0));
        assertEquals(1, ServerConnection.state);
    }

    @Test
    void hostAndGuestShareTheBoardAndTheirMoves() throws Exception {
        Peer bob = hostAGameAndLetBobJoin();
        // The host sees itself as localName, gets game type 11 and moves first (phase 0); the
        // typed user name is kept in the form's saved user data.
        assertEquals("ALICE", GameScreen.localName);
        assertEquals("BOB", GameScreen.remoteName);
        assertEquals(11, GameScreen.gameType);
        assertEquals(0, GameState.phase);
        assertEquals("alice", phone.midlet.formScreen.getUserData(1), "the user data is saved");

        // Key 5 makes ALICE's move, which reaches BOB as 811 with 13 and the cursor row. BOB
        // answers with a column other than the current one, 6 or else 2, so the cursor visibly
        // moves.
        phone.key('5');
        byte[] move = (byte[]) bob.reply(811);
        assertArrayEquals(new byte[] {13, (byte) CursorController.row}, move);
        phone.waitFor("BOB's turn", () -> GameState.phase == 1);
        int column = CursorController.column == 6 ? 2 : 6;
        // The value of the cell BOB takes is read before his move; his score is expected to end up
        // equal to it.
        int value = GameState.values[column][CursorController.row];
        bob.send(811, (Object) new byte[] {13, (byte) column});
        phone.waitFor("BOB's move", () -> GameState.phase == 0 && GameState.opponentScore == value);
        assertEquals(column, CursorController.column);
    }

    @Test
    void newGameTurnedDownForAWaitingInvitationJoinsByTypedName() throws Exception {
        // BOB logs in first and sends 807 and an 811 block naming ALICE, so when she chooses New
        // game the app offers the join form, with request 809, instead of the opponent form.
        Peer bob = Peer.connect(server.getPort()).login(7, "bob", "pw");
        bob.send(807, "ALICE");
        bob.send(811, (Object) BluetoothTest.blob(1));
        phone.choose("new_game");
        logIn(7, "alice", "pw");
        phone.waitFor("join form", () -> phone.current() instanceof LoginForm
                && LocaleStrings.getString("join_game").equals(phone.current().getTitle()));
        assertEquals(809, GameConnection.requestId);
        LoginForm.oppField.setString("bob");
        phone.command("OK").waitFor("board", () -> phone.current() == GameMIDlet.game);
        // Joining gives game type 12, with remoteName ALICE and, once BOB's reply arrives,
        // localName BOB. A move from BOB, 13 and 3, sets the row and hands the turn over (phase
        // 1).
        assertEquals(12, GameScreen.gameType);
        assertEquals("ALICE", GameScreen.remoteName);
        assertEquals("ALICE", bob.reply(16));
        phone.waitFor("host's name", () -> "BOB".equals(GameScreen.localName));
        bob.send(811, (Object) new byte[] {13, 3});
        phone.waitFor("BOB's move", () -> GameState.phase == 1 && CursorController.row == 3);
    }

    @Test
    void adjournedGameIsListedAndResumes() throws Exception {
        Peer bob = hostAGameAndLetBobJoin();
        phone.key('5').waitFor("BOB's turn", () -> GameState.phase == 1);
        // ALICE's score after her move, kept to compare after the resume.
        int score = GameState.playerScore;
        phone.key(Phone.RIGHT).waitForMenu("continue");
        // The adjournment is confirmed with UP; BOB is told through request 15 naming ALICE, and
        // the link goes back to state 1.
        phone.choose("adjourn").waitFor("question", () -> phone.current() instanceof ConfirmDialog);
        phone.key(Phone.UP).waitForMenu("inet");
        assertEquals("ALICE", bob.reply(15));
        assertEquals(1, ServerConnection.state);

        // Game type and score are cleared so the values checked after the resume must have been
        // restored.
        GameScreen.gameType = 0;
        GameState.playerScore = 0;
        // saved_on_serv first shows the licence error; then op 6 logs in directly, and the list
        // shows BOB with a + prefix.
        phone.choose("saved_on_serv");
        phone.waitFor("licence error", () -> phone.current() instanceof MessageScreen);
        ((GameConnection) phone.midlet.link).connect(6, url(), "alice", "pw");
        phone.waitForMenu("saved_on_serv");
        assertEquals("+BOB", phone.midlet.gameCanvas.getItemText(0), "BOB is still online");
        phone.midlet.gameCanvas.selectItem(0, true);
        // On resume ALICE plays the column side, as in a joined game: type 12, her old score in
        // opponentScore, and BOB still to move.
        phone.key(Phone.FIRE).waitFor("board", () -> phone.current() == GameMIDlet.game);
        assertEquals(12, GameScreen.gameType);
        assertEquals("ALICE", GameScreen.remoteName, "the resumer plays the column side");
        assertEquals("BOB", GameScreen.localName);
        assertEquals(score, GameState.opponentScore, "ALICE keeps her score");
        assertEquals(0, GameState.phase, "and BOB is still to move");
    }

    @Test
    void refusedLoginShowsTheLoginFormAgain() throws Exception {
        phone.choose("invited").waitFor("login form", () -> phone.current() instanceof LoginForm);
        LoginForm form = (LoginForm) phone.current();
        // op 6 for an unknown user is refused: the app builds a new login form, possibly behind an
        // error alert, and returns to state 1.
        logIn(6, "nobody", "pw");
        // the error alert may stand over the form until dismissed
        phone.waitFor("login form again", () -> phone.midlet.formScreen != null && phone.midlet.formScreen != form
                && (phone.current() == phone.midlet.formScreen || phone.current() instanceof javax.microedition.lcdui.Alert)
                && ServerConnection.state == 1);
    }

    @Test
    void droppedConnectionShowsTheErrorAndAKeyReturnsToTheMenu() throws Exception {
        hostAGameAndLetBobJoin();
        // Closing the server drops the link: the state returns to 1 and the round ends (phase 2),
        // and a key press then leads back to the internet menu.
        server.close();
        phone.waitFor("link down", () -> ServerConnection.state == 1 && GameState.phase == 2);
        phone.key('5').waitForMenu("inet");
    }

    @Test
    void backOnTheConnectingScreenCancels() throws Exception {
        phone.choose("invited").waitFor("login form", () -> phone.current() instanceof LoginForm);
        // Putting the menu canvas back while the login form is up shows the connecting menu, where
        // RIGHT cancels to the internet menu.
        phone.midlet.display.setCurrent(phone.midlet.gameCanvas);
        phone.waitForMenu("connecting").key(Phone.RIGHT).waitForMenu("inet");
    }

    @Test
    void serverSettingsAreSavedAndUsedNextTime() throws Exception {
        phone.choose("settings").waitFor("server form", () -> phone.current() instanceof LoginForm);
        // The server and port typed here are kept and shown again when the form reopens; Back then
        // leaves the form without changes.
        LoginForm.serverField.setString("localhost");
        LoginForm.portField.setString("7001");
        phone.command("OK").waitForMenu("inet");
        phone.choose("settings").waitFor("server form", () -> phone.current() instanceof LoginForm);
        assertEquals("localhost", LoginForm.serverField.getString());
        assertEquals("7001", LoginForm.portField.getString());
        phone.command(LocaleStrings.getString("back")).waitForMenu("inet");
    }
}
