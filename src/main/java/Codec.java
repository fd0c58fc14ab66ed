import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.mobileap.utils.Utils;

/**
 * The game as bytes, for the links and for the games saved on the phone, and the stored player
 * name. A game is: kind (1 new game, 2 rematch), phase, game type, cursor column and row, both
 * scores, the 8x8 values and availability, then the local and remote names.
 */
public final class Codec {

    private static final String NAME_STORE = "player.db";

    /** The stored player name, or the literal "" when there is none. */
    public static String loadPlayerName() {
        try {
            // read gives null when the store is missing or has no record.
            byte[] data = read(NAME_STORE);
            if (data != null) {
                return Utils.decode(data);
            }
        } catch (IOException e) {
        }
        return "";
    }

    public static void savePlayerName(String name) {
        try {
            write(NAME_STORE, Utils.encode(name));
        } catch (IOException e) {
            Alert.logError("savePlayerName failed - " + e.toString());
        }
    }

    /** Saves the running game for this mode and raises the "saved" message. */
    public static void saveGame(GameScreen game, int state) {
        // The store is per mode, so each mode keeps its own saved game.
        write(gameStore(state), encodeGame());
        GameScreen.savedNotice = true;
    }

    public static boolean hasSavedGame(int state) {
        return load(state) != null;
    }

    public static byte[] load(int state) {
        return read(gameStore(state));
    }

    /** The running game; a rematch once the peer has logged in, else a new game. */
    public static byte[] encodeGame() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            // This byte is read by no parser here. A receiver knows a rematch by it.
            out.writeByte(ServerConnection.loggedIn ? 2 : 1);
            out.writeByte(GameState.phase);
            out.writeByte(GameScreen.gameType);
            // Header is kind, phase, game type, column, row (5 bytes), then two 4-byte scores. The
            // board starts at byte 13 and its 128 bytes end at 141, before the names.
            out.writeByte(CursorController.column);
            out.writeByte(CursorController.row);
            out.writeInt(GameState.playerScore);
            out.writeInt(GameState.opponentScore);
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    out.writeByte(GameState.values[i][j]);
                    out.writeByte(GameState.availability[i][j]);
                }
            }
            out.writeUTF(GameScreen.localName);
            out.writeUTF(GameScreen.remoteName);
            return bout.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Restores a received game, all but the game type. An empty remote name keeps the one there
     * is: a host's rematch board comes before the guest logs in again.
     */
    public static void parse(byte[] msg) {
        try {
            // This skips kind, phase and game type, 3 bytes. Phase is taken from msg[1] and game
            // type is left to apply().
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg, 3, msg.length - 3));
            GameState.phase = msg[1];
            CursorController.column = in.readByte();
            CursorController.row = in.readByte();
            GameState.playerScore = in.readInt();
            GameState.opponentScore = in.readInt();
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    GameState.values[i][j] = in.readByte();
                    GameState.availability[i][j] = in.readByte();
                }
            }
            // Names are kept as the sender wrote them, so a received game puts the sender's local
            // name into localName.
            GameScreen.localName = in.readUTF();
            String remoteName = in.readUTF();
            if (remoteName.length() > 0) {
                GameScreen.remoteName = remoteName;
            }
        } catch (IOException e) {
            // Fields read before the failure keep their new values.
            Alert.logError("bad game data - " + e.toString());
        }
    }

    /** Restores a saved game with its game type, so it plays on as the game it was. */
    public static void apply(byte[] data) {
        parse(data);
        // Byte 2 is the game type that parse skipped.
        GameScreen.gameType = data[2];
    }

    private static String gameStore(int state) {
        // For example, state 2 uses "game2.db".
        return "game" + state + ".db";
    }

    private static byte[] read(String name) {
        try {
            // With false, a missing store throws RecordStoreNotFoundException, a
            // RecordStoreException, so the result is null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is used. The first addRecord in a new store gets ID 1.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    private static void write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1. Later writes replace it, so the store never holds
            // more than one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            Alert.logError("saving failed - " + e.toString());
        }
    }
}
