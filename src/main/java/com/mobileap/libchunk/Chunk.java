package com.mobileap.libchunk;

/**
 * One unit of the wire protocol: a request or field code, a value type and the value itself.
 * Types: 1 Boolean, 4 Integer, 5 Long, 6 String, 7 byte[].
 */
public final class Chunk {
    public static final int BOOLEAN = 1;
    public static final int INTEGER = 4;
    public static final int LONG = 5;
    public static final int STRING = 6;
    public static final int BYTES = 7;

    /**
     * This is the request or field code. Receivers match on it together with the type.
     */
    public int code;
    public int type;
    /** The caller's size hint; the writer sizes the value itself. */
    public int length;
    public Object value;

    public Chunk(int code, int type, int length, Object value) {
        set(code, type, length, value);
    }

    /**
     * set lets one object be reused for each part of a message. The queue copies it on add.
     */
    public void set(int code, int type, int length, Object value) {
        this.code = code;
        this.type = type;
        this.length = length;
        this.value = value;
    }
}
