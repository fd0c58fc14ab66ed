package com.mobileap.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/** Random numbers and the string form kept in record stores. */
public final class Utils {

    private static final Random random = new Random();

    /** A random number from lo to hi, both included. */
    public static int randomInt(int lo, int hi) {
        // The remainder can be negative, hence abs. For 1 to 6 the remainder is -5 to 5 and the
        // result is 1 to 6.
        return lo + Math.abs(random.nextInt() % (hi - lo + 1));
    }

    /** A string as record bytes (modified UTF-8 with its length first); null throws NullPointerException. */
    public static byte[] encode(String text) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
        new DataOutputStream(bout).writeUTF(text);
        return bout.toByteArray();
    }

    /** The string that encode wrote. */
    public static String decode(byte[] data) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
    }
}
