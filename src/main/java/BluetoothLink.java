import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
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

/**
 * The Bluetooth link between two phones (GameMIDlet state 2): the host offers the game as a
 * serial port service, the guest searches for it. The peers speak the server's chunks.
 */
public final class BluetoothLink extends ServerConnection implements DiscoveryListener {

    /**
     * The host registers under this UUID and the guest searches for it. The test peer uses it too,
     * so both sides must change together.
     */
    static final UUID SERVICE = new UUID("4d41583847414d45000000000000b7e1", false);

    /** Wakes the searching thread: inquiry and service search done, or a target picked. */
    public final Object lock = new Object();

    /**
     * These are static so cancel() can reach the waiting host and the running search without a
     * reference to the link.
     */
    private static StreamConnectionNotifier notifier;
    private static BluetoothLink searching;
    private final DiscoveryAgent agent;
    private final Vector devices = new Vector();
    private final Vector names = new Vector();
    private final Vector urls = new Vector();

    /** Throws when the phone has no Bluetooth or it is off. */
    public BluetoothLink(GameMIDlet midlet) throws BluetoothStateException {
        super(midlet);
        agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
    }

    /** Stops a waiting host or a running search; the next create or join starts afresh. */
    public static void cancel() {
        GameScreen.connected = false;
        try {
            if (notifier != null) {
                notifier.close();
            }
        } catch (IOException e) {
        }
        // This is cleared even when close fails, so the next hostGame opens a new notifier.
        notifier = null;
        if (searching != null) {
            // Cancelling ends the inquiry, and its inquiryCompleted wakes the search thread. That
            // thread then sees searching changed and returns.
            searching.agent.cancelInquiry(searching);
            searching = null;
        }
    }

    public final void open(String url) throws IOException {
        startLink((StreamConnection) Connector.open(url));
    }

    public final void close() {
        closeLink();
        cancel();
    }

    /** Host: waits for the guest, then sends it the game and the player's name. */
    public final int hostGame() {
        new Thread() {
            public final void run() {
                try {
                    // acceptAndOpen blocks until a guest connects, or until cancel() closes the
                    // notifier and it throws.
                    notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + ";name=MAX8");
                    startLink(notifier.acceptAndOpen());
                    // The guest expects the game (811) before the host's name (16).
                    flush();
                    sendLogin();
                    GameMIDlet.showGame();
                } catch (IOException e) {
                    // cancelled, or the link failed: the Bluetooth menu stays
                }
            }
        }.start();
        return 0;
    }

    /** Guest: finds the phones that host a game and lets the player pick one. */
    public final int joinGame() {
        new Thread() {
            public final void run() {
                search();
            }
        }.start();
        return 0;
    }

    private void search() {
        // Cleared first so a repeated search never lists hosts from an earlier one.
        devices.removeAllElements();
        names.removeAllElements();
        urls.removeAllElements();
        try {
            gameMidlet.gameCanvas.showMessage(LocaleStrings.getString("connecting"), GameMenu.BLUETOOTH_MENU);
            // The lock is taken before each start, so a completion callback needs it and cannot
            // notify before the wait has begun.
            synchronized (lock) {
                searching = this;
                agent.startInquiry(DiscoveryAgent.GIAC, this);
                lock.wait();
                // Only one service search runs at a time. Each one waits for
                // serviceSearchCompleted, and the loop stops early when the search is cancelled.
                for (int i = 0; i < devices.size() && searching == this; i++) {
                    agent.searchServices(null, new UUID[] {SERVICE}, (RemoteDevice) devices.elementAt(i), this);
                    lock.wait();
                }
                if (searching != this) {
                    return; // cancelled, perhaps with a new search running
                }
                searching = null;
                gameMidlet.gameCanvas.showScreen(GameMenu.BLUETOOTH_MENU);
                gameMidlet.showLobby(names, urls);
                // This waits again, until the player picks a target.
                lock.wait();
            }
            GameScreen.openSelectedTarget();
        } catch (Exception e) {
            searching = null;
            gameMidlet.gameCanvas.showMessage(LocaleStrings.getString("con_error"), GameMenu.BLUETOOTH_MENU);
        }
    }

    /** 3 while the peer is connected, 2 once the link is down. */
    public final int available() {
        return state == 2 ? 3 : 2;
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        devices.addElement(device);
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            String name;
            try {
                // If the name lookup fails, the address is used, so names and urls keep one entry
                // per record and stay aligned by index.
                name = records[i].getHostDevice().getFriendlyName(false);
            } catch (IOException e) {
                name = records[i].getHostDevice().getBluetoothAddress();
            }
            names.addElement(name);
            urls.addElement(records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        }
    }

    public final void serviceSearchCompleted(int transId, int respCode) {
        wake();
    }

    public final void inquiryCompleted(int discType) {
        wake();
    }

    /**
     * notifyAll must hold the lock's monitor.
     */
    private void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
