/*
 * Shows one of three message lists and keeps two of them in RMS record stores: mode 1 lists the
 * pages held by ServerConnection, mode 2 the history store and mode 3 the saved store. Opening an
 * item builds a MessageForm, and a page is also removed when it is opened. Adding and deleting
 * only rewrite record 1 and the records of one slot. Every store operation opens its store through
 * openIndexStore and closes it again. loadIndexes must create the static order vectors before any
 * message is added or deleted.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.mobileap.utils.Utils;

/**
 * List of pending, history or saved messages.
 * History and saved messages are kept in record stores: record 1 holds the
 * number of used slots followed by the order of the ten slots, and every slot
 * takes two records (nick name and message text).
 */
public final class MessageListScreen extends SelectionMenu implements CommandListener {

    private GameMIDlet midlet;
    private Command returnCommand = new Command(LocaleStrings.getString("back"), Command.OK, 1);
    private Command selectCommand = new Command(LocaleStrings.getString("select"), Command.SCREEN, 2);
    /**
     * mode and sourceScreen are static even though the constructor sets them, so the screen built
     * last decides how deleteOpenedMessage behaves.
     */
    public static int mode;
    public static int sourceScreen;
    /**
     * List position of the message last opened, which deleteOpenedMessage uses as a position in
     * the slot order.
     */
    private static int openedIndex;
    /**
     * Count of used slots in each store, mirrored from byte 0 of record 1.
     */
    public static int savedIndex;
    public static int historyIndex;
    private static RecordStore savedStore = null;
    private static RecordStore historyStore = null;
    /**
     * Slot numbers 1 to 10 in the order read from record 1. The first savedIndex or historyIndex
     * entries are the listed messages, oldest first.
     */
    private static Vector savedOrder = null;
    private static Vector historyOrder = null;

    public MessageListScreen(GameMIDlet midlet, int sourceScreen, int mode) {
        super(LocaleStrings.getString("msgs"));
        this.mode = mode;
        setAlignMode(1);
        this.midlet = midlet;
        MessageListScreen.sourceScreen = sourceScreen;
        switch (mode) {
            case 1:
                appendPendingPages();
                break;
            case 3:
                appendSavedNames();
                break;
            case 2:
                appendHistoryNames();
                break;
        }
        this.setCommand(returnCommand);
        this.setCommand(selectCommand);
    }

    /**
     * Reads both order records into the static vectors and counts, creating the stores on first
     * use. A RecordStoreException is ignored, which leaves the vectors empty but not null.
     */
    public static void loadIndexes() {
        try {
            historyOrder = new Vector();
            savedOrder = new Vector();

            historyIndex = openIndexStore(2, historyOrder);
            closeStore(2);
            savedIndex = openIndexStore(3, savedOrder);
            closeStore(3);
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Adds the pending messages of the server connection to the list.
     */
    private void appendPendingPages() {
        if (ServerConnection.pageCount == 0) {
            return;
        }
        for (int i = 0; i < ServerConnection.pageCount; i++) {
            addItem(ServerConnection.getPageUrl(i).toUpperCase(), null, false);
        }
    }

    /**
     * Adds the nick names of the saved messages to the list.
     */
    private void appendSavedNames() {
        Vector names = loadNickNames(3);
        for (int i = 0; i < names.size(); i++) {
            addItem(((String) names.elementAt(i)).toUpperCase(), null, false);
        }
    }

    /**
     * Adds the nick names of the history messages to the list.
     */
    private void appendHistoryNames() {
        Vector names = loadNickNames(2);
        for (int i = 0; i < names.size(); i++) {
            addItem(((String) names.elementAt(i)).toUpperCase(), null, false);
        }
    }

    private void openMessage(int itemId) {
        MessageForm sendMsgForm = null;
        openedIndex = itemId;
        switch (mode) {
            case 1:
                // The page data is read before removePage, and the list item is removed as well,
                // so the list keeps matching the remaining pages.
                sendMsgForm = new MessageForm(midlet, sourceScreen,
                        ServerConnection.getPageUrl(itemId),
                        ServerConnection.getPageTitle(itemId),
                        ServerConnection.getPageBody(itemId));
                ServerConnection.removePage(itemId);
                this.removeItem(itemId);
                break;
            case 2:
                // Stored messages have no title, and the list text, upper-cased when it was added,
                // is passed as the nick name.
                sendMsgForm = new MessageForm(midlet, sourceScreen,
                        getItemText(itemId),
                        "",
                        loadMessageText(2, itemId));
                break;
            case 3:
                sendMsgForm = new MessageForm(midlet, sourceScreen,
                        getItemText(itemId),
                        "",
                        loadMessageText(3, itemId));
        }
        GameMIDlet.display.setCurrent(sendMsgForm);
    }

    /**
     * Handle command events.
     */
    public final void commandAction(Command command, Displayable screen) {
        // List.SELECT_COMMAND is accepted as well as the screen's own select command. Every other
        // command, back included, returns to the game canvas.
        if (command == selectCommand || command == List.SELECT_COMMAND) {
            openMessage(this.getSelectedIndex());
            return;
        }
        midlet.showGameCanvas();
    }

    /**
     * Returns the nick names of the used slots in slot order, reading record 2s for each slot s,
     * so list position i matches position i of the order vector. On a store error an alert is
     * shown and the names read so far are returned.
     */
    private static Vector loadNickNames(int storeType) {
        Vector order = new Vector();
        Vector values = new Vector();
        RecordStore store = null;
        try {
            int index = openIndexStore(storeType, order);
            switch (storeType) {
                case 2:
                    store = historyStore;
                    break;
                case 3:
                    store = savedStore;
                    break;
            }
            for (int i = 0; i < index; i++) {
                byte[] dataItem = store.getRecord(((Byte) order.elementAt(i)).byteValue() * 2);
                values.addElement(new String(dataItem));
            }
            closeStore(storeType);
        } catch (RecordStoreException exc) {
            Alert.show(exc.toString() + "\nCan't load nick names!");
        }
        return values;
    }

    /**
     * Returns the text at list position index by reading record 2s+1 of its slot and decoding it
     * with Utils.decode. A decoding failure yields the text "[Broken message]", while a store
     * error leaves the result empty.
     */
    private static String loadMessageText(int storeType, int index) {
        String textItem = "";
        Vector order = new Vector();
        try {
            openIndexStore(storeType, order);
            byte recordIndex = ((Byte) order.elementAt(index)).byteValue();
            RecordStore store = null;
            switch (storeType) {
                case 2:
                    store = historyStore;
                    break;
                case 3:
                    store = savedStore;
                    break;
            }
            // The store is closed before decoding, because only the raw bytes are needed from it.
            byte[] dataItem = store.getRecord(recordIndex * 2 + 1);
            closeStore(storeType);
            try {
                textItem = Utils.decode(dataItem);
            } catch (IOException ex2) {
                Alert.show("Can't convert byte array with message to string!");
                textItem = "[Broken message]";
            }
        } catch (RecordStoreException exc) {
            Alert.show(exc.toString() + "\nCan't load text of message!");
        }
        return textItem;
    }

    /**
     * Stores a message in the history store; when all ten slots are used
     * the oldest message is overwritten.
     * @throws javax.microedition.rms.RecordStoreException
     */
    public final void addHistoryMessage(String nickName, String stringItem) throws RecordStoreException {
        // Example with the store full: order 1 to 10 with count 10 becomes order 2 to 10 then 1
        // with count 9 in moveToEnd. The increment brings the count back to 10, and the oldest
        // slot 1 is rewritten at records 2 and 3. With count 3, the count becomes 4 and the slot
        // at order position 3 is used.
        historyIndex = openIndexStore(2, historyOrder);
        if (historyIndex == 10) {
            moveToEnd(2, historyOrder, 0);
        }
        historyIndex++;
        // The slot written is the one at the old count, which is the position moveToEnd frees when
        // the store is full.
        int recordIndex = ((Byte) historyOrder.elementAt(historyIndex - 1)).byteValue();
        byte[] dataItem = nickName.getBytes();
        historyStore.setRecord(recordIndex * 2, dataItem, 0, dataItem.length);
        try {
            // The text goes through Utils.encode, while the nick name uses the platform default
            // encoding. loadMessageText and loadNickNames read them back in the same two ways.
            dataItem = Utils.encode(stringItem);
        } catch (IOException ex1) {
            Alert.show("Can't convert string to byte array!");
            dataItem = "[Broken message]".getBytes();
        }
        historyStore.setRecord(recordIndex * 2 + 1, dataItem, 0, dataItem.length);
        // Record 1 is written after both slot records, with the new count.
        saveIndexes(2, historyOrder, historyIndex);
        closeStore(2);
    }

    /**
     * Stores a message in the saved messages store; when all ten slots are
     * used the oldest message is overwritten.
     * @throws javax.microedition.rms.RecordStoreException
     */
    public final void addSavedMessage(String nickName, String stringItem) throws RecordStoreException {
        // Same steps as addHistoryMessage, applied to the saved store with its own count and
        // order.
        savedIndex = openIndexStore(3, savedOrder);
        if (savedIndex == 10) {
            moveToEnd(3, savedOrder, 0);
        }
        savedIndex++;
        int recordIndex = ((Byte) savedOrder.elementAt(savedIndex - 1)).byteValue();
        byte[] dataItem = nickName.getBytes();
        savedStore.setRecord(recordIndex * 2, dataItem, 0, dataItem.length);
        try {
            dataItem = Utils.encode(stringItem);
        } catch (IOException ex1) {
            Alert.show("Can't convert string to byte array!");
            dataItem = "[Broken message]".getBytes();
        }
        savedStore.setRecord(recordIndex * 2 + 1, dataItem, 0, dataItem.length);
        saveIndexes(3, savedOrder, savedIndex);
        closeStore(3);
    }

    /**
     * Only history and saved items are deleted here, because a pending page is already dropped
     * when it is opened. openedIndex must come from an earlier openMessage on a list of the same
     * mode.
     */
    public final void deleteOpenedMessage() {
        try {
            switch (mode) {
                case 2:
                    removeHistoryEntry(openedIndex);
                    break;
                case 3:
                    removeSavedEntry(openedIndex);
            }
        } catch (RecordStoreException ex) {
            Alert.show("Can't delete message by index: " + openedIndex);
        }
    }

    private void removeHistoryEntry(int itemId) throws RecordStoreException {
        // The slot is moved to the end of the order and the count is lowered, so its records stay
        // in place but are no longer listed. Example: order 3,1,2,4,...,10 with count 3, after
        // deleting item 1, becomes 3,2,4,...,10,1 with count 2.
        historyIndex = openIndexStore(2, historyOrder);
        moveToEnd(2, historyOrder, itemId);
        saveIndexes(2, historyOrder, historyIndex);
        closeStore(2);
    }

    private void removeSavedEntry(int itemId) throws RecordStoreException {
        savedIndex = openIndexStore(3, savedOrder);
        moveToEnd(3, savedOrder, itemId);
        saveIndexes(3, savedOrder, savedIndex);
        closeStore(3);
    }

    /**
     * Packs the count into byte 0 and the ten slot numbers into bytes 1 to 10 of record 1, so
     * order must hold all ten entries. A write error is only reported through an alert.
     */
    private static void saveIndexes(int storeType, Vector order, int index) {
        RecordStore store = null;
        switch (storeType) {
            case 2:
                store = historyStore;
                break;
            case 3:
                store = savedStore;
        }
        byte[] indexes = new byte[11];
        indexes[0] = (byte) index;
        for (int i = 0; i < 10; i++) {
            indexes[i + 1] = ((Byte) order.elementAt(i)).byteValue();
        }
        try {
            store.setRecord(1, indexes, 0, indexes.length);
        } catch (RecordStoreException ex) {
            Alert.show("Can't set record: INDEXES_ID");
        }
    }

    /**
     * Takes the slot at position itemId out of the order, appends it, and lowers the matching
     * static count by one. The caller must save that count, since the lower count is what hides
     * the moved slot.
     */
    private static void moveToEnd(int storeType, Vector order, int itemId) {
        byte recordIndex = ((Byte) order.elementAt(itemId)).byteValue();
        order.removeElementAt(itemId);
        order.addElement(new Byte(recordIndex));
        switch (storeType) {
            case 2:
                historyIndex--;
                break;
            case 3:
                savedIndex--;
                break;
        }
    }

    /**
     * Opens or creates the store and returns its used count, refilling indexList with the ten slot
     * numbers from record 1. A new store gets record 1 with count 0 and order 1 to 10, followed by
     * twenty empty records. Because RMS numbers records from 1, slot s lands on records 2s and
     * 2s+1: slot 1 on 2 and 3, and slot 10 on 20 and 21.
     */
    private static int openIndexStore(int storeType, Vector indexList) throws RecordStoreException {
        RecordStore store = null;
        switch (storeType) {
            case 2:
                historyStore = RecordStore.openRecordStore("historymsgs.db", true);
                store = historyStore;
                break;
            case 3:
                savedStore = RecordStore.openRecordStore("savedmsgs.db", true);
                store = savedStore;
                break;
        }
        if (store.getNumRecords() == 0) {
            byte[] order = new byte[11];
            order[0] = 0;
            for (byte slot = 1; slot <= 10; slot++) {
                order[slot] = slot;
            }
            store.addRecord(order, 0, order.length);
            for (int slot = 1; slot <= 10; slot++) {
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
            }
        }
        byte[] buf = store.getRecord(1);
        int nextIndex = buf[0];
        indexList.removeAllElements();
        for (int i = 1; i < buf.length; i++) {
            indexList.addElement(new Byte(buf[i]));
        }
        return nextIndex;
    }

    /**
     * Closes the store last opened for storeType; each later open call replaces the static
     * reference.
     */
    private static void closeStore(int storeType) throws RecordStoreException {
        RecordStore store = null;
        switch (storeType) {
            case 2:
                store = historyStore;
                break;
            case 3:
                store = savedStore;
                break;
        }
        if (store != null) {
            store.closeRecordStore();
        }
    }
}
