/*
 * Checks the packed-decimal helpers. BCD.unpack turns each byte into the number formed by its two
 * nibbles as decimal digits. DateBCD packs a Calendar's date and time into three bytes each and
 * unpacks the pair back to the same instant.
 */
package com.dallemex.mpi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class BCDTest {

    @Test
    public void unpackReadsHighNibblesOfEightAndNine() {
        // 0x80 gives 8*10+0 = 80 and 0x99 gives 9*10+9 = 99, so high nibbles of 8 and 9 are read
        // as digits.
        assertArrayEquals(new int[]{99, 80, 12}, BCD.unpack(new byte[]{(byte) 0x99, (byte) 0x80, 0x12}));
    }

    @Test
    public void dateTimePackedForSystemClockUnpacksToTheSameInstant() {
        Calendar sent = Calendar.getInstance();
        // clear() zeroes the milliseconds and any other unset fields, so the instant compared at
        // the end is exactly the one set.
        sent.clear();
        sent.set(2098, Calendar.DECEMBER, 29, 19, 58, 7);

        byte[] date = DateBCD.packDate(sent);
        byte[] time = DateBCD.packTime(sent);

        assertArrayEquals(new byte[]{(byte) 0x98, 0x12, 0x29}, date);
        assertArrayEquals(new byte[]{0x19, 0x58, 0x07}, time);
        // The date bytes carry the year only as its last two digits, so the test requires
        // unpackDateTime to restore the full year itself.
        assertEquals(sent.getTimeInMillis(), DateBCD.unpackDateTime(date, time).getTimeInMillis());
    }
}
