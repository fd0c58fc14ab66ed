// Stands in for the game's internet server, which can't be had here: a plain stand-in that keeps
// users, games and sessions in memory and speaks the com.mobileap.libchunk protocol over TCP.

import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;
import com.mobileap.libchunk.ChunkReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class GameServer {

    /** One connected socket; user (upper case) is null until it logs in. */
    private static final class Client {
        final Socket socket;
        final ChunkQueue queue = new ChunkQueue();
        String user;
        Game game;

        Client(Socket socket) { this.socket = socket; }
    }

    /** Waiting while guest is null; hostSide and guestSide are the sockets in the game now. */
    private static final class Game {
        String host, opponent, guest;
        Client hostSide, guestSide;
        byte[] blob;
        /** The user on the blob's local (row) side: the sender of a host's blob (game type 9 or 11), else its partner. */
        String localUser;

        Client partnerOf(Client c) { return c == hostSide ? guestSide : hostSide; }

        boolean between(String a, String b) {
            return guest != null && (a.equals(host) && b.equals(guest) || b.equals(host) && a.equals(guest));
        }

        /** Started, has a blob, and this user's seat is free. */
        boolean resumableBy(String user) {
            return guest != null && blob != null
                    && (user.equals(host) && hostSide == null || user.equals(guest) && guestSide == null);
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final List<Client> clients = new ArrayList<Client>();
    private final List<Game> games = new ArrayList<Game>();
    private long lastSession;

    public GameServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() { return serverSocket.getLocalPort(); }

    public void start() { daemon(this::acceptLoop); }

    public synchronized void close() {
        closeQuietly(serverSocket);
        clients.forEach(c -> closeQuietly(c.socket));
    }

    private void acceptLoop() {
        try {
            while (true) {
                Client c = new Client(serverSocket.accept());
                synchronized (this) { clients.add(c); }
                daemon(() -> serve(c));
            }
        } catch (IOException closed) {
            // the server socket was closed
        }
    }

    private void serve(Client c) {
        try {
            InputStream in = new BufferedInputStream(c.socket.getInputStream());
            for (Chunk chunk; (chunk = ChunkReader.read(in)) != null; ) {
                // the session id (code 3) and anything else but a request number is skipped
                if (chunk.code != 4 || chunk.type != Chunk.INTEGER) continue;
                int request = ((Integer) chunk.value).intValue();
                Object[] payload = new Object[payloadSize(request)];
                for (int i = 0; i < payload.length; i++) {
                    Chunk part = ChunkReader.read(in);
                    if (part == null) throw new EOFException("request cut short");
                    payload[i] = part.value;
                }
                synchronized (this) { handle(c, request, payload); }
            }
        } catch (IOException | RuntimeException e) {
            // a broken or malformed stream ends this client as a clean end does
        }
        synchronized (this) {
            leaveGame(c);
            clients.remove(c);
        }
        closeQuietly(c.socket);
    }

    private static int payloadSize(int request) {
        switch (request) {
            case 6: case 7: case 19: case 23: case 24: return 2;
            case 16: case 807: case 808: case 809: case 810: case 811: return 1;
            case 300: return 3;
            default: return 0; // 13 keep-alive and unknown requests
        }
    }

    private void handle(Client c, int request, Object[] p) {
        if (request == 6 || request == 7) {
            logIn(c, request == 7, ((String) p[0]).toUpperCase(), (String) p[1]);
            return;
        }
        if (c.user == null) return; // everything else needs a logged-in socket
        Client partner = c.game == null ? null : c.game.partnerOf(c);
        switch (request) {
            case 19: case 23: case 24:
                listGames(c, request);
                break;
            case 807:
                leaveGame(c);
                Game g = new Game();
                g.host = c.user;
                g.opponent = ((String) p[0]).toUpperCase();
                g.hostSide = c;
                c.game = g;
                games.add(g);
                break;
            case 808: case 809:
                join(c, ((String) p[0]).toUpperCase());
                break;
            case 810:
                resume(c, ((String) p[0]).toUpperCase());
                break;
            case 16:
                if (partner == null) break;
                send(partner, 16, c.user);
                send(c, 16, partner.user);
                break;
            case 811:
                byte[] data = (byte[]) p[0];
                if (c.game != null && data.length > 0 && (data[0] == 1 || data[0] == 2)) {
                    c.game.blob = data;
                    c.game.localUser = data[2] == 9 || data[2] == 11 ? c.user : c.user.equals(c.game.host) ? c.game.guest : c.game.host;
                }
                if (partner != null) send(partner, 811, data);
                break;
            case 300:
                for (Client to : clients) {
                    if (((String) p[0]).equalsIgnoreCase(to.user)) send(to, 300, c.user, p[1], p[2]);
                }
                break;
        }
    }

    private void logIn(Client c, boolean register, String user, String password) {
        String known = passwords.get(user);
        if (register && known != null) {
            send(c, 401, 413, "user exists");
        } else if (!register && known == null) {
            send(c, 401, 413, "unknown user");
        } else if (!register && !known.equals(password)) {
            send(c, 401, 412, "wrong password");
        } else {
            passwords.put(user, password);
            c.user = user;
            send(c, 14, ++lastSession);
        }
    }

    /** 19: is a game waiting for this user; 24: the games open to it; 23: its adjourned games. */
    private void listGames(Client c, int request) {
        List<Object> pairs = new ArrayList<Object>();
        boolean invited = false;
        for (Game g : games) {
            invited |= g.guest == null && g.opponent.equals(c.user);
            if (request == 24 && g.guest == null && !g.host.equals(c.user)
                    && (g.opponent.isEmpty() || g.opponent.equals(c.user))) {
                pairs.add(g.host);
                pairs.add(0);
            } else if (request == 23 && g.resumableBy(c.user)) {
                String other = c.user.equals(g.host) ? g.guest : g.host;
                pairs.add(other);
                pairs.add(clients.stream().anyMatch(o -> other.equals(o.user)));
            }
        }
        pairs.add(0, request == 19 ? (invited ? 1 : 0) : pairs.size() / 2);
        send(c, request, pairs.toArray());
    }

    private void join(Client c, String host) {
        Game g = find(x -> x.guest == null && x.host.equals(host) && x.hostSide != c
                && (x.opponent.isEmpty() || x.opponent.equals(c.user)));
        if (g == null) {
            send(c, 401, 414, "no such game");
            return;
        }
        leaveGame(c);
        g.guest = c.user;
        g.guestSide = c;
        c.game = g;
        if (g.blob != null) send(c, 811, g.blob); // else the host's blob is relayed when it comes
    }

    private void resume(Client c, String other) {
        Game g = find(x -> x.between(c.user, other) && x.resumableBy(c.user));
        if (g == null) {
            send(c, 401, 414, "no such game");
            return;
        }
        leaveGame(c);
        if (c.user.equals(g.host) && g.hostSide == null) g.hostSide = c;
        else g.guestSide = c;
        c.game = g;
        // the phone resumes on the remote (column) side: mirror the board for the user on the local side
        send(c, 17, c.user.equals(g.localUser) ? mirror(g.blob) : g.blob);
        send(c, 16, other);
    }

    /** The same game seen from the other side: rows and columns, turns, scores and names swapped. */
    static byte[] mirror(byte[] blob) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob, 5, blob.length - 5));
            int playerScore = in.readInt(), opponentScore = in.readInt();
            byte[][] cells = new byte[64][];
            for (int n = 0; n < 64; n++) {
                cells[n % 8 * 8 + n / 8] = new byte[] {in.readByte(), in.readByte()};
            }
            String local = in.readUTF(), remote = in.readUTF();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.write(new byte[] {blob[0], (byte) (blob[1] < 2 ? 1 - blob[1] : blob[1]), blob[2], blob[4], blob[3]});
            out.writeInt(opponentScore);
            out.writeInt(playerScore);
            for (byte[] cell : cells) out.write(cell);
            out.writeUTF(remote);
            out.writeUTF(local);
            return bout.toByteArray();
        } catch (IOException e) {
            return blob;
        }
    }

    private Game find(Predicate<Game> test) {
        return games.stream().filter(test).findFirst().orElse(null);
    }

    /** Ends this socket's part in its game: tells the partner, then adjourns the game or drops it. */
    private void leaveGame(Client c) {
        Game g = c.game;
        if (g == null) return;
        Client partner = g.partnerOf(c);
        if (partner != null) {
            send(partner, 15, c.user);
            partner.game = null;
        }
        c.game = null;
        g.hostSide = g.guestSide = null;
        games.remove(g);
        if (g.guest != null && g.blob != null) {
            // adjourned: kept for both players, in place of an older adjourned game of the same two
            games.removeIf(old -> old.between(g.host, g.guest) && old.hostSide == null && old.guestSide == null);
            games.add(g);
        }
    }

    /** Queues [4: reply] and the values (typed by their class) and writes them as one message. */
    private static void send(Client c, int reply, Object... values) {
        synchronized (c.queue) {
            c.queue.add(new Chunk(4, Chunk.INTEGER, 4, reply));
            for (Object v : values) {
                int type = v instanceof Integer ? Chunk.INTEGER : v instanceof Long ? Chunk.LONG
                        : v instanceof String ? Chunk.STRING : v instanceof Boolean ? Chunk.BOOLEAN : Chunk.BYTES;
                c.queue.add(new Chunk(reply, type, 0, v));
            }
            try {
                c.queue.writeTo(c.socket.getOutputStream());
            } catch (IOException e) {
                closeQuietly(c.socket); // its reader thread then ends and cleans up
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed or broken: nothing left to do
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "game-server");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
        System.out.println("game server listening on 127.0.0.1:" + server.getPort());
        server.acceptLoop();
    }
}
