/*
 * Drives the game over emulated Bluetooth: BlueCove's in-process emulator gives the game one
 * device as the default stack, and each test peer runs on a further stack as the other phone. The
 * peer speaks raw chunks, either joining the game's service as guest or offering its own as host.
 * The tests cover hosting, a move each way and a rematch; joining from the list of hosts; chat
 * from the board; and backing out of a wait or a search. A second class checks that the Bluetooth
 * menu stays shut without the licence.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** Bluetooth play: the game on one emulated device, a test peer on another as the other phone. */
class BluetoothTest {

    @BeforeAll
    static void devices() throws Exception {
        // The emulator settings come from a test resource and are set before the in-process server
        // starts.
        System.setProperty("bluecove.emulator.properties", BluetoothTest.class.getResource("/fast-inquiry.properties").getPath());
        EmulatorTestsHelper.startInProcessServer();
        Object[] id = new Object[1];
        // A throwaway thread on a new emulated stack only reports that stack's id; join makes sure
        // id[0] is filled before it is used.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                id[0] = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).join();
        // As the default, this stack serves every thread the game starts, while each peer thread
        // gets a stack of its own from runNewEmulatorStack.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(id[0]); // the game's device
    }

    @AfterAll
    static void stop() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /** Runs the other phone on a device of its own; returns its result or rethrows its failure. */
    static BlockingQueue<Object> otherPhone(Peerside side) throws Exception {
        // Holds one entry: the peer's result or the Throwable it failed with, so a failure reaches
        // the test thread.
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                result.add(side.run());
            } catch (Throwable t) {
                result.add(t);
            }
        });
        return result;
    }

    interface Peerside {
        Object run() throws Exception;
    }

    static Peer take(BlockingQueue<Object> result) throws Exception {
        // Waits at most 30 seconds for the other phone's result.
        Object r = result.poll(30, TimeUnit.SECONDS);
        if (r instanceof Throwable) {
            throw new AssertionError("other phone failed", (Throwable) r);
        }
        return (Peer) r;
    }

    /** A new game as a host phone sends it: first byte kind, the host on the row side. */
    static byte[] blob(int kind) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        // Same layout Codec.encodeGame writes: kind, phase 0, game type 9, cursor column 1 and row
        // 1, then both scores as 0.
        out.write(new byte[] {(byte) kind, 0, 9, 1, 1});
        out.writeInt(0);
        out.writeInt(0);
        // 64 cells, each available; a cell's value is its column plus one, so every row holds 1 to
        // 8.
        for (int i = 0; i < 64; i++) {
            out.write(new byte[] {(byte) (i % 8 + 1), 1});
        }
        // The host's name goes first as local name; the empty remote name lets Codec.parse keep
        // the name the receiver already has.
        out.writeUTF("PEER");
        out.writeUTF("");
        return bout.toByteArray();
    }

    static Phone gameOnTheBluetoothMenu() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        Codec.savePlayerName("ANNA");
        GameMIDlet.playerName = "ANNA";
        // State 2 is the Bluetooth mode that BluetoothLink serves.
        GameMIDlet.state = 2; // past the licence check, as onNetMode(2) sets it
        return phone;
    }

    /** The peer as guest: finds the game's service, connects, and logs in under its name. */
    static Object join() throws Exception {
        // The peer's search mirrors BluetoothLink.search: an inquiry, then a service search per
        // device found, each awaited on the lock.
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        Vector<RemoteDevice> devices = new Vector<>();
        String[] url = new String[1];
        Object lock = new Object();
        DiscoveryListener listener = new DiscoveryListener() {
            public void deviceDiscovered(RemoteDevice d, DeviceClass c) { devices.add(d); }
            public void inquiryCompleted(int t) { synchronized (lock) { lock.notifyAll(); } }
            public void servicesDiscovered(int t, ServiceRecord[] r) {
                url[0] = r[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            }
            public void serviceSearchCompleted(int t, int c) { synchronized (lock) { lock.notifyAll(); } }
        };
        // Inquiries repeat, up to 10 rounds, until a service URL has been found.
        for (int tries = 0; url[0] == null && tries < 10; tries++) {
            devices.clear();
            // The lock is held across each start and wait, so the completion callbacks, which lock
            // it to notify, cannot notify before the wait has begun.
            synchronized (lock) {
                agent.startInquiry(DiscoveryAgent.GIAC, listener);
                lock.wait();
                for (RemoteDevice d : devices) {
                    agent.searchServices(null, new UUID[] {BluetoothLink.SERVICE}, d, listener);
                    lock.wait();
                }
            }
        }
        StreamConnection c = (StreamConnection) Connector.open(url[0]);
        return new Peer(c.openInputStream(), c.openOutputStream());
    }

    @Test
    void gameHostsThePeerJoinsAndTheyPlayAndRematch() throws Exception {
        Phone phone = gameOnTheBluetoothMenu();
        // The link is set up by hand here, and the test then waits for the Bluetooth menu.
        phone.midlet.link = new BluetoothLink(phone.midlet);
        phone.midlet.link.setMidlet(phone.midlet);
        ServerConnection.setUserName(GameMIDlet.playerName);
        phone.midlet.gameCanvas.showScreen(9);
        phone.waitForMenu("bluetooth").choose("create_game").waitForMenu("wait_opp");

        // take waits for the joined peer, or fails if the peer's side threw.
        Peer peer = take(otherPhone(BluetoothTest::join));
        // The host sends the board first under code 811; kind 1 means a new game, since the peer
        // has not logged in yet.
        byte[] game = (byte[]) peer.reply(811);
        assertEquals(1, game[0]);
        // After the board the host sends its name under code 16, as hostGame's flush then
        // sendLogin order gives.
        assertEquals("ANNA", peer.reply(16));
        peer.send(16, "PEER");
        // The board shows once the peer's name has arrived as the remote name.
        phone.waitFor("board", () -> phone.current() == GameMIDlet.game && "PEER".equals(GameScreen.remoteName));
        assertEquals(9, GameScreen.gameType);

        // Key 5 plays the cursor's cell, and the peer receives the move as two bytes.
        phone.key('5');
        assertArrayEquals(new byte[] {13, 1}, (byte[]) peer.reply(811));
        phone.waitFor("peer's turn", () -> GameState.phase == 1);
        // Read before the peer's move, so the wait below can check that the opponent's score
        // equals this cell's value afterwards.
        int value = GameState.values[4][1];
        peer.send(811, (Object) new byte[] {13, 4});
        phone.waitFor("peer's move", () -> GameState.phase == 0 && GameState.opponentScore == value);

        SinglePlayerTest.rig(new int[][] {{4, 3, 5}});
        // Each wait also needs the cursor to stop moving, so the next key does not land mid-move.
        phone.key('8').waitFor("cursor", () -> CursorController.row == 2 && !CursorController.moving);
        phone.key('8').waitFor("cursor", () -> CursorController.row == 3 && !CursorController.moving);
        phone.key('5').waitFor("round over", () -> GameState.phase == 2);
        // The message sent when the round ends is read and dropped.
        peer.reply(811);
        phone.key('5');
        // The rematch board has kind 2 because the peer has logged in, and the scores restart at
        // 0.
        byte[] rematch = (byte[]) peer.reply(811);
        assertEquals(2, rematch[0]);
        assertEquals(0, GameState.playerScore);
    }

    /** The game joins the peer's game from the list of hosts. */
    static Peer joinThePeersGame(Phone phone) throws Exception {
        // Here the peer is the host: it accepts one guest, closes its service, then sends a
        // new-game board and its name as hostGame does.
        BlockingQueue<Object> host = otherPhone(() -> {
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                    "btspp://localhost:" + BluetoothLink.SERVICE + ";name=MAX8");
            StreamConnection c = notifier.acceptAndOpen();
            notifier.close();
            Peer p = new Peer(c.openInputStream(), c.openOutputStream());
            p.send(811, (Object) blob(1));
            p.send(16, "PEER");
            return p;
        });
        phone.midlet.startJoining();
        // The search must list exactly the one host before FIRE picks it.
        phone.waitFor("list of hosts", () -> phone.current() instanceof TargetSelectScreen
                && ((TargetSelectScreen) phone.current()).items.size() == 1);
        phone.key(Phone.FIRE);
        Peer peer = take(host);
        assertEquals("ANNA", peer.reply(16));
        // The received board sets the local name, so on the guest the host's name PEER is local.
        phone.waitFor("board", () -> phone.current() == GameMIDlet.game && "PEER".equals(GameScreen.localName));
        return peer;
    }

    @Test
    void gameJoinsFromTheListOfHostsAndWaitsForTheRematch() throws Exception {
        Phone phone = gameOnTheBluetoothMenu();
        Peer peer = joinThePeersGame(phone);
        assertEquals(10, GameScreen.gameType);
        assertEquals("ANNA", GameScreen.remoteName);

        // The blob's rows each hold 1 to 8, so a player score of 6 is one cell from the sixth
        // column.
        peer.send(811, (Object) new byte[] {13, 5});
        phone.waitFor("peer's move", () -> GameState.phase == 1 && GameState.playerScore == 6);
        phone.key('6');
        // Key 6 moves the cursor right, from column 1 to column 2.
        phone.waitFor("cursor", () -> CursorController.column == 2 && !CursorController.moving);
        phone.key('5');
        assertArrayEquals(new byte[] {13, 2}, (byte[]) peer.reply(811));

        // Forcing phase 2 ends the round, so the next key 5 leads to the rematch wait instead of a
        // move.
        GameState.phase = 2;
        phone.key('5').waitForMenu("wait_opp");
        // The host's rematch board restores the game with zero scores and the same two names.
        peer.send(811, (Object) blob(2));
        phone.waitFor("new board", () -> phone.current() == GameMIDlet.game && GameState.playerScore == 0);
        assertEquals("PEER", GameScreen.localName);
        assertEquals("ANNA", GameScreen.remoteName);
    }

    @Test
    void chatWithThePeerFromTheBoard() throws Exception {
        Phone phone = gameOnTheBluetoothMenu();
        Peer peer = joinThePeersGame(phone);
        phone.key(Phone.UP).waitForMenu("msgs");
        phone.choose("write").waitFor("compose form", () -> phone.current() instanceof MessageForm);
        MessageForm compose = (MessageForm) phone.current();
        assertEquals("peer", compose.recipientField.getString());
        compose.bodyField.setString("good move");
        phone.command(LocaleStrings.getString("send")).waitForMenu("msgs");
        // A sent message starts with a code-300 chunk holding the recipient; the next value is
        // skipped and the one after is the body.
        assertEquals("peer", peer.reply(300));
        peer.next();
        assertEquals("good move", peer.next());

        // The peer's message comes in the same shape; the game then counts one pending message.
        peer.send(300, "anna", 0L, "thanks");
        phone.waitFor("pending message", () -> ServerConnection.pageCount == 1);
        phone.choose("read").waitFor("senders", () -> phone.current() instanceof MessageListScreen);
        // The sender shows in upper case in the list of senders.
        assertEquals("PEER", ((MessageListScreen) phone.current()).getItemText(0));
        phone.key(Phone.FIRE).waitFor("message", () -> phone.current() instanceof MessageForm);
        phone.command("OK").waitForMenu("msgs");
        phone.key(Phone.RIGHT).waitFor("board", () -> phone.current() == GameMIDlet.game);
    }

    @Test
    void backCancelsTheHostsWaitAndTheList() throws Exception {
        Phone phone = gameOnTheBluetoothMenu();
        phone.midlet.link = new BluetoothLink(phone.midlet);
        phone.midlet.link.setMidlet(phone.midlet);
        phone.midlet.gameCanvas.showScreen(9);
        phone.waitForMenu("bluetooth").choose("create_game").waitForMenu("wait_opp");
        phone.key(Phone.RIGHT).waitForMenu("bluetooth");
        phone.choose("create_game").waitForMenu("wait_opp");
        phone.key(Phone.RIGHT).waitForMenu("bluetooth");

        phone.choose("join_game").waitForMenu("connecting");
        phone.key(Phone.RIGHT).waitForMenu("bluetooth");
        phone.choose("join_game").waitForMenu("connecting");
        // With no host running, the search ends with an empty list, which RIGHT also leaves.
        phone.waitFor("empty list", () -> phone.current() instanceof TargetSelectScreen);
        phone.key(Phone.RIGHT).waitForMenu("bluetooth");
    }
}

/** Without the licence, or without Bluetooth, the Bluetooth menu does not open. */
class NoBluetoothTest {

    /**
     * Before state 2 the Bluetooth choice shows the licence message; once the state is set,
     * joining reaches the prompt to turn Bluetooth on.
     */
    @Test
    void licenceErrorThenTurnOnBluetooth() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.choose("multiplayer").waitForMenu("inet");
        phone.choose("bluetooth").waitFor("licence error", () -> phone.current() instanceof MessageScreen);
        assertEquals(LocaleStrings.getString("licence"), ((MessageScreen) phone.current()).items.elementAt(0));

        GameMIDlet.state = 2;
        phone.midlet.startJoining();
        phone.waitForMenu("turn_on_bt");
    }
}
