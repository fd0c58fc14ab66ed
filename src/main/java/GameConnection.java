import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.mobileap.libchunk.Chunk;

/** The link to the game server over a socket (GameMIDlet state 3). */
public final class GameConnection extends ServerConnection {

    /** Request to create a game against opponentName. */
    private static final int CREATE_GAME = 807;

    public static String opponentName;
    /** The game picked from the invited or saved list; used once by the next join. */
    public static String selectedGame;
    /** 808 join an invited game, 809 join by typed name, 810 resume a game saved on the server. */
    public static int requestId;

    public GameConnection(GameMIDlet midlet) {
        super(midlet);
    }

    /**
     * Opens the link and logs in (op 6) or registers (op 7). The progress screen's timeout calls
     * onConnectError until a reply detaches it.
     */
    public final void connect(int op, String url, String user, String pass) throws IOException {
        // Only the kept name is upper-cased. The login chunks send user as typed.
        userName = user.toUpperCase();
        screen = new ProgressCanvas(LocaleStrings.getString("connecting"));
        screen.setMidlet(gameMidlet);
        GameMIDlet.display.setCurrent(screen);
        open(url);
        // The whole login is queued under the queue's monitor, so chunks from another thread
        // cannot fall between its parts.
        synchronized (outQueue) {
            // One Chunk is re-set and re-added, which works only because add copies it. Code 4
            // carries op, then user and pass follow under code op.
            Chunk login = new Chunk(4, Chunk.INTEGER, 4, new Integer(op));
            outQueue.add(login);
            // This length counts characters. The writer sends the real UTF-8 byte count.
            login.set(op, Chunk.STRING, user.length(), user);
            outQueue.add(login);
            login.set(op, Chunk.STRING, pass.length(), pass);
            outQueue.add(login);
        }
        // The timeout is 20000 ms.
        screen.startProgress(20000);
    }

    public final void open(String url) throws IOException {
        startLink((StreamConnection) Connector.open(url));
    }

    public final void close() {
        closeLink();
    }

    /** Adjourns or leaves: the game goes to the server, then the link closes. */
    public static void shutdown() {
        // The game goes out only on a live link. writeTo sends the queue directly so it is written
        // before close().
        if (state == 2) {
            gameMidlet.link.flush();
            try {
                outQueue.writeTo(outputStream);
            } catch (IOException e) {
            }
        }
        gameMidlet.link.close();
    }

    /** Host: asks the server for a game against opponentName and sends the board. */
    public final int hostGame() {
        // A null opponent is sent as an empty name.
        send(CREATE_GAME, opponentName == null ? "" : opponentName);
        flush();
        return 0;
    }

    /** Joins the picked game, or the typed opponent's. */
    public final int joinGame() {
        send(requestId, selectedGame != null ? selectedGame : opponentName);
        // Cleared so the next join falls back to opponentName.
        selectedGame = null;
        return 0;
    }

    /** 3 while the session lasts (the info line is refreshed), 2 once it has ended. */
    public final int available() {
        return state == 2 ? 3 : 2;
    }

    private static void send(int request, String name) {
        synchronized (outQueue) {
            // Every request starts with the session id (code 3), then the request under code 4,
            // then the name under the request code.
            Chunk chunk = new Chunk(3, Chunk.LONG, 8, new Long(sessionId));
            outQueue.add(chunk);
            chunk.set(4, Chunk.INTEGER, 4, new Integer(request));
            outQueue.add(chunk);
            chunk.set(request, Chunk.STRING, name.length(), name);
            outQueue.add(chunk);
        }
    }
}
