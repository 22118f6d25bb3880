package com.dallemex.mpi.utils;

import java.util.Calendar;

/**
 * Date and time as packed BCD, the EMV n6 format of tags 9A (YYMMDD) and 9F21 (HHMMSS).
 */
public final class DateBCD {

    public static byte[] packDate(Calendar calendar) {
        // BCD.pack keeps the last two digits, so the year goes out as YY.
        return BCD.pack(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)});
    }

    public static byte[] packTime(Calendar calendar) {
        // HOUR_OF_DAY gives 0 to 23; HOUR would give 0 to 11.
        return BCD.pack(new int[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)});
    }

    /**
     * The result is in the default time zone, in the years 2000 to 2099, with zero milliseconds.
     */
    public static Calendar unpackDateTime(byte[] date, byte[] time) {
        int[] d = BCD.unpack(date);
        int[] t = BCD.unpack(time);
        Calendar calendar = Calendar.getInstance();
        // Clears every field first so the milliseconds are zero and nothing from the current time
        // is left over.
        calendar.clear();
        // d[0] is YY, so 2000 is added; the month goes back to Calendar's 0-based form.
        calendar.set(2000 + d[0], d[1] - 1, d[2], t[0], t[1], t[2]);
        return calendar;
    }
}
