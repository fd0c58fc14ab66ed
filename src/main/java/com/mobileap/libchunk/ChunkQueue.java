package com.mobileap.libchunk;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Outgoing chunks in order. Each added chunk is copied, so callers may re-set and re-add one
 * object; the methods share the queue's monitor with callers that lock it to queue a whole message.
 */
public final class ChunkQueue {
    private final Vector chunks = new Vector();

    public synchronized void add(Chunk chunk) {
        // The Chunk is copied so callers may re-set it, but its value object is shared, not
        // copied.
        chunks.addElement(new Chunk(chunk.code, chunk.type, chunk.length, chunk.value));
    }

    public synchronized int size() {
        return chunks.size();
    }

    /** Writes every queued chunk as: int code, byte type, int length, value bytes; then empties the queue. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        while (chunks.size() > 0) {
            Chunk chunk = (Chunk) chunks.elementAt(0);
            // Bytes are built before the header so the length written is the real byte count, not
            // chunk.length.
            byte[] bytes = toBytes(chunk);
            // Each chunk takes 9 header bytes plus its value. An Integer chunk is 13 bytes.
            dos.writeInt(chunk.code);
            dos.writeByte(chunk.type);
            dos.writeInt(bytes.length);
            dos.write(bytes);
            // A chunk is removed only after it is written, so one whose write throws stays queued.
            chunks.removeElementAt(0);
        }
        dos.flush();
    }

    private static byte[] toBytes(Chunk chunk) throws IOException {
        switch (chunk.type) {
            case Chunk.BOOLEAN:
                return new byte[] {(byte) (((Boolean) chunk.value).booleanValue() ? 1 : 0)};
            case Chunk.INTEGER:
                int i = ((Integer) chunk.value).intValue();
                // This is big-endian, matching ChunkReader's readInt.
                return new byte[] {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i};
            case Chunk.LONG:
                long l = ((Long) chunk.value).longValue();
                byte[] b = new byte[8];
                for (int n = 0; n < 8; n++) {
                    b[n] = (byte) (l >>> (56 - 8 * n));
                }
                return b;
            case Chunk.STRING:
                // This is standard UTF-8 with no length prefix, unlike writeUTF.
                return ((String) chunk.value).getBytes("UTF-8");
            case Chunk.BYTES:
                // The array is sent as it is when written, so changes made after add go out too.
                return (byte[]) chunk.value;
            default:
                throw new IOException("unknown chunk type " + chunk.type);
        }
    }
}
