/*
 * Reads one chunk from a stream in the form ChunkQueue writes it: a 4-byte code, a type byte, a
 * 4-byte length and that many value bytes, turned back into a Boolean, Integer, Long, String or
 * byte[] by type.
 */
package com.mobileap.libchunk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads one chunk at a time in the form ChunkQueue writes, without reading ahead. */
public final class ChunkReader {

    /** Returns null at a clean end of stream; a chunk cut short throws EOFException. */
    public static Chunk read(InputStream in) throws IOException {
        // Reading the first byte alone tells a clean end of stream (-1) apart from a chunk cut
        // short, which the readFully and readUnsignedByte calls below report as EOFException.
        int first = in.read();
        if (first < 0) {
            return null;
        }
        DataInputStream dis = new DataInputStream(in);
        // first is 0 to 255 here, so this rebuilds the big-endian int that writeInt put out,
        // negative codes included.
        int code = (first << 24) | (dis.readUnsignedByte() << 16) | (dis.readUnsignedByte() << 8) | dis.readUnsignedByte();
        int type = dis.readByte();
        int length = dis.readInt();
        // A negative length is rejected before the array is sized from it.
        if (length < 0) {
            throw new IOException("bad chunk length " + length);
        }
        byte[] bytes = new byte[length];
        dis.readFully(bytes);
        DataInputStream value = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        Object result;
        switch (type) {
            case Chunk.BOOLEAN:
                result = new Boolean(value.readByte() != 0);
                break;
            case Chunk.INTEGER:
                result = new Integer(value.readInt());
                break;
            case Chunk.LONG:
                result = new Long(value.readLong());
                break;
            case Chunk.STRING:
                result = new String(bytes, "UTF-8");
                break;
            case Chunk.BYTES:
                result = bytes;
                break;
            default:
                throw new IOException("unknown chunk type " + type);
        }
        // length is the byte count actually read, not a hint from the sender.
        return new Chunk(code, type, length, result);
    }
}
