/*
 * Tests the chunk stream that com.mobileap.libchunk writes and reads. It then feeds
 * ServerConnection.processIncoming byte streams shaped like GameServer's replies: a request-number
 * chunk under code 4, followed by the reply's values under the reply number. Each link test sets
 * static ServerConnection fields through linkReading and checks the static game and menu state
 * that results.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;
import com.mobileap.libchunk.ChunkReader;

/** The chunk wire form and the replies ServerConnection.processIncoming reads. */
class ProtocolTest {

    /**
     * Builds the bytes for a list of code/value pairs. It picks a type number from each value's
     * class, in the same order of cases as GameServer.send.
     */
    static byte[] wire(Object... codesAndValues) throws IOException {
        ChunkQueue queue = new ChunkQueue();
        Chunk chunk = new Chunk(0, 0, 0, null);
        for (int i = 0; i < codesAndValues.length; i += 2) {
            Object v = codesAndValues[i + 1];
            int type = v instanceof Integer ? 4 : v instanceof Long ? 5 : v instanceof String ? 6 : v instanceof Boolean ? 1 : 7;
            chunk.set((Integer) codesAndValues[i], type, 1, v); // the queue copies: one chunk re-set and re-added
            queue.add(chunk);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        queue.writeTo(out);
        // writeTo drains the queue, so an empty queue afterward shows that every added chunk was
        // written.
        assertEquals(0, queue.size());
        return out.toByteArray();
    }

    @Test
    void everyTypeRoundTripsAndTheStreamEndsCleanlyOrCutShort() throws IOException {
        // Six chunks cover each type, with a Cyrillic string, a negative byte and the smallest
        // long as edge values. Code 23 appears twice to show that repeated codes read back in
        // order.
        byte[] bytes = wire(4, 811, 5, Long.MIN_VALUE, 302, "Привет, bob", 811, new byte[] {13, -2}, 23, true, 23, false);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        Chunk first = ChunkReader.read(in);
        assertEquals(4, first.code);
        assertEquals(811, first.value);
        assertEquals(Long.MIN_VALUE, ChunkReader.read(in).value);
        Chunk text = ChunkReader.read(in);
        assertEquals(302, text.code);
        assertEquals("Привет, bob", text.value);
        assertArrayEquals(new byte[] {13, -2}, (byte[]) ChunkReader.read(in).value);
        assertEquals(true, ChunkReader.read(in).value);
        assertEquals(false, ChunkReader.read(in).value);
        // A stream that ends exactly between chunks reads as null rather than as an error.
        assertNull(ChunkReader.read(in));

        // Cuts early in the stream and one byte short of its end must each raise EOFException
        // instead of returning null, so a cut message is never taken for a clean end.
        for (int cut : new int[] {2, 6, bytes.length - 1}) {
            ByteArrayInputStream shortIn = new ByteArrayInputStream(Arrays.copyOf(bytes, cut));
            assertThrows(EOFException.class, () -> {
                while (ChunkReader.read(shortIn) != null) {
                }
            });
        }
    }

    /** A link whose reader gets the given bytes, as if from the server. */
    static ServerConnection linkReading(Phone phone, byte[] bytes) {
        // Wires a fresh GameConnection into the midlet and points the shared static input stream
        // at the bytes. State is set to 2 here, and the tests see it at 1 after a reply ends the
        // session.
        GameConnection link = new GameConnection(phone.midlet);
        link.setMidlet(phone.midlet);
        phone.midlet.link = link;
        ServerConnection.inputStream = new ByteArrayInputStream(bytes);
        ServerConnection.state = 2;
        return link;
    }

    @Test
    void invitedListAndAnotherUsersLeavingThenTheEndOfTheStream() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        ServerConnection.upperName = "BOB";
        // Code 3 carries a session id, which GameServer skips. Reply 15 then names another user
        // leaving, and reply 24 gives a count of 2 followed by host/flag pairs, the shape
        // GameServer.listGames sends.
        ServerConnection link = linkReading(phone, wire(3, 7L, 4, 15, 15, "someone", 4, 24, 24, 2, 24, "G1", 24, 0, 24, "G2", 24, 0));
        assertEquals(0, link.processIncoming());
        assertEquals(1, ServerConnection.state);
        phone.waitForMenu("invited");
        assertEquals(Arrays.asList("G1", "G2", LocaleStrings.getString("create_game")), phone.midlet.gameCanvas.items);
        // Reading the invited list leaves requestId at 808, the request number that GameServer
        // handles as joining a host's game.
        assertEquals(808, GameConnection.requestId);
        ServerConnection.inputStream = null;
        // With no stream at all, processIncoming reports 15 rather than reading.
        assertEquals(15, link.processIncoming(), "no stream");
    }

    @Test
    void partnerLeavingEndsTheRoundWhenTheLinkIsDown() throws Exception {
        Phone phone = Phone.start();
        ServerConnection.upperName = "BOB";
        GameMIDlet.state = 3;
        GameState.phase = 0;
        ServerConnection link = linkReading(phone, wire(4, 15, 15, "bob"));
        // Set after linkReading so that the link counts as down when the partner's leaving (reply
        // 15) arrives. The round must then end (phase 2) and the login flag must drop.
        ServerConnection.state = 1;
        link.processIncoming();
        assertEquals(2, GameState.phase);
        assertEquals(false, ServerConnection.loggedIn);
    }

    @Test
    void badCountOrCutReplyEndsTheSessionWithNine() throws Exception {
        Phone phone = Phone.start();
        // A negative count in reply 23 ends the session with 9 and sets state back to 1.
        assertEquals(9, linkReading(phone, wire(4, 23, 23, -1)).processIncoming());
        assertEquals(1, ServerConnection.state);
        byte[] cut = wire(4, 14, 14, 5L);
        // A session reply (14) missing its last three bytes also gives 9, so a cut stream and a
        // bad value end the same way.
        assertEquals(9, linkReading(phone, Arrays.copyOf(cut, cut.length - 3)).processIncoming());
    }

    @Test
    void noSuchGameClosesTheLinkAndShowsTheInternetMenu() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        // This is the same error form that GameServer.join sends when no game matches: reply 401,
        // code 414, then a message.
        linkReading(phone, wire(4, 401, 401, 414, 401, "no such game")).processIncoming();
        // the error alert may stand over the menu until dismissed
        phone.waitFor("internet menu", () -> GameMenu.curScreen == 18
                && LocaleStrings.getString("inet").equals(phone.midlet.gameCanvas.title));
        // The session id is cleared when this error closes the link.
        assertEquals(0, ServerConnection.sessionId);
    }
}
