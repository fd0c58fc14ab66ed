import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;
import com.mobileap.libchunk.ChunkReader;

/** The other player in a test, speaking the game's chunks over a socket or a Bluetooth stream. */
final class Peer {
    final InputStream in;
    final OutputStream out;
    long session;

    Peer(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    static Peer connect(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // A missing reply fails the read after ten seconds instead of hanging the test.
        socket.setSoTimeout(10000);
        return new Peer(socket.getInputStream(), socket.getOutputStream());
    }

    /** Sends [3: session] when logged in, [4: request], then one chunk per value. */
    void send(int request, Object... values) throws IOException {
        ChunkQueue queue = new ChunkQueue();
        // Before login there is no session, so its chunk is left out.
        if (session != 0) {
            queue.add(new Chunk(3, Chunk.LONG, 8, session));
        }
        queue.add(new Chunk(4, Chunk.INTEGER, 4, request));
        for (Object v : values) {
            // The chunk type follows the Java type, and anything else goes as bytes. Payload
            // chunks carry the request number as their code.
            int type = v instanceof Integer ? Chunk.INTEGER : v instanceof Long ? Chunk.LONG
                    : v instanceof String ? Chunk.STRING : v instanceof Boolean ? Chunk.BOOLEAN : Chunk.BYTES;
            queue.add(new Chunk(request, type, 0, v));
        }
        queue.writeTo(out);
    }

    /** Skips to the next reply whose number is given and returns the value of its first payload chunk. */
    Object reply(int number) throws IOException {
        while (true) {
            Chunk c = ChunkReader.read(in);
            // A null chunk means the stream has ended.
            if (c == null) {
                throw new IOException("closed before reply " + number);
            }
            if (c.code == 4 && ((Integer) c.value).intValue() == number) {
                return ChunkReader.read(in).value;
            }
        }
    }

    Object next() throws IOException {
        // Returns the next chunk, whatever it is; at end of stream read gives null and this throws
        // NullPointerException.
        return ChunkReader.read(in).value;
    }

    /** Registers or logs in at the game server. */
    Peer login(int op, String user, String password) throws IOException {
        send(op, user, password);
        // The session from reply 14 goes first in every later send.
        session = (Long) reply(14);
        return this;
    }
}
