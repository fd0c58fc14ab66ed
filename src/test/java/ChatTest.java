/*
 * Drives the real MIDlet through Phone to check messaging. ALICE composes a message, is asked to
 * log in, and the message reaches a Peer logged in as BOB at a local GameServer. BOB's reply then
 * shows up as a pending page, is read and answered, kept in history, and moved through the
 * archive. Further tests work the ten-entry history list directly, and the static page store in
 * ServerConnection. Each test begins with Phone.start, which gives the program empty record
 * stores; the page test also clears the page count itself.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/** Chat over the internet, the pending pages, and the history and archive lists. */
class ChatTest {

    /**
     * Reads the text of the first item on the current MessageForm; callers first wait until such a
     * form is showing, since any other screen would make the casts fail.
     */
    static String formText(Phone phone) {
        return ((javax.microedition.lcdui.StringItem) ((MessageForm) phone.current()).get(0)).getText();
    }

    @Test
    void writeReceiveReadAnswerAndKeepMessages() throws Exception {
        // Every connection in the test takes the server's port from getPort rather than from a
        // fixed number.
        GameServer server = new GameServer(0);
        server.start();
        try {
            Phone phone = Phone.start().toMainMenu();
            phone.choose("multiplayer").waitForMenu("inet");
            phone.choose("inet").waitForMenu("inet");
            Peer bob = Peer.connect(server.getPort()).login(7, "bob", "pw");

            phone.choose("msgs").waitForMenu("msgs");
            phone.choose("write").waitFor("compose form", () -> phone.current() instanceof MessageForm);
            MessageForm compose = (MessageForm) phone.current();
            // With recipient and body still empty, Send shows an Alert instead of sending, so the
            // compose form is put back by hand before it is filled in.
            phone.command(LocaleStrings.getString("send"))
                 .waitFor("empty message refused", () -> phone.current() instanceof javax.microedition.lcdui.Alert);
            phone.midlet.display.setCurrent(compose);
            compose.recipientField.setString("bob");
            compose.bodyField.setString("hello bob");
            phone.waitFor("form", () -> phone.current() == compose).command(LocaleStrings.getString("send"));
            // Sending while not logged in opens a LoginForm; its OK is bypassed and
            // GameConnection.connect is called directly with the login the form would use.
            phone.waitFor("login form", () -> phone.current() instanceof LoginForm);
            ((GameConnection) phone.midlet.link).connect(7, "socket://127.0.0.1:" + server.getPort(), "alice", "pw");
            // reply skips to BOB's request-300 chunk and returns its first payload, the sender in
            // capitals; the chunk after it is skipped, and the one after that carries the body.
            assertEquals("ALICE", bob.reply(300));
            bob.next();
            assertEquals("hello bob", bob.next());
            phone.waitForMenu("msgs");

            // The long in BOB's message reappears, formatted by TimeFormatter, in the message
            // title checked below; one waiting page and a visible indicator show that the message
            // has arrived.
            bob.send(300, "alice", 86400000L, "hi anna");
            phone.waitFor("pending message", () -> ServerConnection.pageCount == 1 && GameMenu.indicator != null);
            phone.choose("read").waitFor("senders", () -> phone.current() instanceof MessageListScreen);
            assertEquals("BOB", ((MessageListScreen) phone.current()).getItemText(0));
            phone.key(Phone.FIRE).waitFor("message", () -> phone.current() instanceof MessageForm);
            assertEquals("BOB  " + com.mobileap.utils.TimeFormatter.format(86400000L), phone.current().getTitle());
            assertEquals("hi anna", formText(phone));
            assertNull(GameMenu.indicator, "the last pending message is read");
            // Answer opens a form whose recipient is the sender's login name in its original lower
            // case.
            phone.command(LocaleStrings.getString("answer"))
                 .waitFor("answer form", () -> phone.current() instanceof MessageForm && ((MessageForm) phone.current()).recipientField != null);
            assertEquals("bob", ((MessageForm) phone.current()).recipientField.getString());
            // Reading the message also stored it in history, taking the history index from 0 to 1.
            assertEquals(1, MessageListScreen.historyIndex);
            phone.command(LocaleStrings.getString("cancel")).waitForMenu("msgs");

            phone.choose("msg_his").waitFor("history", () -> phone.current() instanceof MessageListScreen);
            phone.key(Phone.FIRE).waitFor("message", () -> phone.current() instanceof MessageForm);
            assertEquals("hi anna", formText(phone));
            // Save copies the history entry to the archive, taking savedIndex from 0 to 1; Delete
            // on the archived copy takes it back to 0.
            phone.command(LocaleStrings.getString("save")).waitForMenu("msgs");
            assertEquals(1, MessageListScreen.savedIndex);
            phone.choose("msg_arch").waitFor("archive", () -> phone.current() instanceof MessageListScreen);
            phone.key(Phone.FIRE).waitFor("message", () -> phone.current() instanceof MessageForm);
            phone.command(LocaleStrings.getString("del")).waitForMenu("msgs");
            assertEquals(0, MessageListScreen.savedIndex);
            // RIGHT leaves the messages menu for the internet menu.
            phone.key(Phone.RIGHT).waitForMenu("inet");
        } finally {
            // Closing in finally stops the server even when an assertion above fails.
            server.close();
        }
    }

    @Test
    void historyKeepsTenMessagesAndTheEleventhOverwritesTheOldest() throws Exception {
        Phone phone = Phone.start();
        // The static indexes are loaded for this phone's empty stores before the list is built.
        MessageListScreen.loadIndexes();
        MessageListScreen list = new MessageListScreen(phone.midlet, 0, 2);
        // Eleven messages go into a history of ten: the index stops at 10 and the oldest, N1, is
        // dropped, so a newly built list runs from N2 at 0 to N11 at 9.
        for (int i = 1; i <= 11; i++) {
            list.addHistoryMessage("N" + i, "text " + i);
        }
        assertEquals(10, MessageListScreen.historyIndex);
        list = new MessageListScreen(phone.midlet, 0, 2);
        assertEquals(10, list.items.size());
        assertEquals("N2", list.getItemText(0));
        assertEquals("N11", list.getItemText(9));

        // Row 3 holds N5, so selecting it opens "text 5". Deleting that opened message leaves 9
        // entries with the later ones moved up, so N6 is now at 3, and the next message, N12,
        // lands in the last slot, 9.
        list.selectItem(3, true);
        list.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        assertEquals("text 5", formText(phone.settle()));
        list.deleteOpenedMessage();
        list = new MessageListScreen(phone.midlet, 0, 2);
        assertEquals(9, MessageListScreen.historyIndex);
        assertEquals("N6", list.getItemText(3));
        list.addHistoryMessage("N12", "text 12");
        list = new MessageListScreen(phone.midlet, 0, 2);
        assertEquals("N12", list.getItemText(9));
    }

    @Test
    void pagesAreStoredThreeEntriesApiece() throws Exception {
        Phone phone = Phone.start();
        new GameConnection(phone.midlet);
        // The page count is reset and the indicator given a sprite, so the test can see removePage
        // clear it once no page is left.
        ServerConnection.pageCount = 0;
        GameMenu.indicator = ResManager.getSprite(4);
        // Each page holds a url, a title and a body; removing page 0 of two moves the second page
        // down to index 0.
        ServerConnection.addPage("a", "t1", "b1");
        ServerConnection.addPage("c", "t2", "b2");
        ServerConnection.removePage(0);
        assertEquals("c", ServerConnection.getPageUrl(0));
        assertEquals("t2", ServerConnection.getPageTitle(0));
        assertEquals("b2", ServerConnection.getPageBody(0));
        assertNotNull(GameMenu.indicator);
        ServerConnection.removePage(0);
        assertEquals(0, ServerConnection.pageCount);
        assertNull(GameMenu.indicator);
        // With GameMIDlet.state set to 2, addPage ignores its url argument and stores upperName as
        // the sender.
        GameMIDlet.state = 2;
        ServerConnection.upperName = "PEER";
        ServerConnection.addPage("ignored", "t", "b");
        assertEquals("PEER", ServerConnection.getPageUrl(0), "over Bluetooth the sender is the peer");
    }
}
