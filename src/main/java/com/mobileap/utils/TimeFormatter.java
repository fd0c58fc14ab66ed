package com.mobileap.utils;

import java.util.Calendar;
import java.util.Date;

/** The time shown beside a received message. */
public final class TimeFormatter {

    /** Milliseconds since 1970 as local "dd.mm hh:mm", for example "05.03 09:41". */
    public static String format(long ms) {
        // The phone's default time zone is used.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ms));
        // Calendar.MONTH counts from 0, so March gives 2 and is shown as "03".
        return two(c.get(Calendar.DAY_OF_MONTH)) + "." + two(c.get(Calendar.MONTH) + 1) + " "
                + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
