/*
 * Checks that Utils writes a millisecond Date as an ISO-8601 UTC string with milliseconds and a Z
 * suffix, reads it back to an equal Date, and returns null for other layouts.
 */
package com.torbero.sdk.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void apiDateTimeIsUtcAndRoundTrips() {
        Date date = new Date(1709288130250L);
        String text = Utils.serializeDateTimeToApiFormat(date);
        assertEquals("2024-03-01T10:15:30.250Z", text);
        assertEquals(date, Utils.parseApiDateTimeString(text));
        assertNull(Utils.parseApiDateTimeString("2024-03-01 10:15"));
    }
}
