package com.mobileap.utils;

/** Layout helpers for the fixed 132x176 screen. */
public final class Tools {

    /**
     * Offset that centres one length inside another: half their difference, whichever order the
     * two are given in. For example a 40 px label in a 132 px row starts at 46.
     */
    public static int center(int a, int b) {
        // Odd differences round down, so 132 and 41 give 45.
        return Math.abs(a - b) / 2;
    }
}
