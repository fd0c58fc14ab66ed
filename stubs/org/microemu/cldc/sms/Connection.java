// Stands in for the phone's SMS service, which can't be had here: a plain stand-in that "sends" a
// text message by appending it to an outbox file (system property sms.outbox) and printing it.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

@SuppressWarnings("deprecation") // MicroEmulator opens protocols through ClosedConnection
public class Connection implements MessageConnection, org.microemu.cldc.ClosedConnection {

    private static final Pattern NUMBER = Pattern.compile("(\\+?[0-9]+)(:[0-9]+)?");
    private static final int SEGMENT = 160;

    private final String address;

    public Connection() {
        this(null);
    }

    private Connection(String address) {
        this.address = address;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection(name);
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * Only TEXT_MESSAGE is accepted here; WMA also defines BINARY_MESSAGE, which this stub rejects
     * with IllegalArgumentException.
     */
    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are supported: " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        if (!(message instanceof TextMessage)) {
            return 0;
        }
        int length = text((TextMessage) message).length();
        return Math.max(1, (length + SEGMENT - 1) / SEGMENT);
    }

    public void send(Message message) throws IOException {
        if (!(message instanceof Text)) {
            throw new IOException("only text messages made by this connection can be sent");
        }
        Text sms = (Text) message;
        String to = sms.getAddress() == null ? "" : sms.getAddress();
        Matcher number = NUMBER.matcher(to.startsWith("sms://") ? to.substring("sms://".length()) : to);
        if (!number.matches()) {
            throw new IOException("not a phone number: " + to);
        }
        sms.timestamp = new Date();
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sms.timestamp) + " "
                + number.group(1) + " " + text(sms).replace("\r", "").replace('\n', ' ');
        synchronized (Connection.class) {
            try (Writer out = new OutputStreamWriter(
                    new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8")) {
                out.write(line + "\n");
            }
        }
        System.out.println(line);
    }

    /**
     * This stub always throws, unlike a WMA MessageConnection, whose receive() blocks until a
     * message arrives.
     */
    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    /**
     * This stub always throws, where a WMA MessageConnection registers the listener to be told of
     * incoming messages.
     */
    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void close() {
        // nothing is held open
    }

    private static String text(TextMessage message) {
        return message.getPayloadText() == null ? "" : message.getPayloadText();
    }

    /** A text message: its address, its text and, once sent, when it went. */
    private static final class Text implements TextMessage {
        private String address;
        private String payload;
        private Date timestamp;

        public String getAddress() { return address; }

        public void setAddress(String address) { this.address = address; }

        public Date getTimestamp() { return timestamp; }

        public String getPayloadText() { return payload; }

        public void setPayloadText(String text) { this.payload = text; }
    }
}
