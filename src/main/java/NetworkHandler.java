/*
 * Declares the network layer operations: attaching a MIDlet, opening and closing a URL connection,
 * byte reads and writes, and sending record data.
 */
import java.io.IOException;

/**
 * The network communications layer
 */
public interface NetworkHandler {
    void setMidlet(GameMIDlet m);

    void open(String url) throws IOException;

    void close();

    void flush();

    void write(byte[] bytes);

    int read(byte[] bytes);

    int available();

    int sendRecord(String recStore, long recId, String data);
}
