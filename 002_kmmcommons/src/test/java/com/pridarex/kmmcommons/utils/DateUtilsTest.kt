/*
 * Checks DateUtils.format on timestamps using T or a space as separator, with or without
 * fractional seconds and a trailing Z, each rendered by a CommonDateTimePatterns entry. Input in
 * any other shape, such as slash-separated day, month and year, gives null.
 */
package com.pridarex.kmmcommons.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateUtilsTest {

    private val dates = DateUtils()

    @Test
    fun formatsEachKnownShape() {
        assertEquals("2024-03-05", dates.format("2024-03-05T14:30:00", CommonDateTimePatterns.yyyyMMdd))
        assertEquals("02:30 PM", dates.format("2024-03-05 14:30:00", CommonDateTimePatterns.hhmma))
        assertEquals("Tuesday", dates.format("2024-03-05T14:30:00.123", CommonDateTimePatterns.EEEE))
        assertEquals("March 05", dates.format("2024-03-05T14:30:00Z", CommonDateTimePatterns.MMMMdd))
        assertEquals("Tue 05-3-2024", dates.format("2024-03-05 14:30:00.123456Z", CommonDateTimePatterns.EEEddMMyyyy))
        assertNull(dates.format("05/03/2024", CommonDateTimePatterns.yyyyMMdd))
    }

    @Test
    fun comparesWithNow() {
        // Dates far in the past and far in the future keep the outcome independent of when the
        // test runs, and unparsable text makes both checks false.
        assertTrue(dates.isBeforeToday("2000-01-01T00:00:00"))
        assertFalse(dates.isAfterToday("2000-01-01T00:00:00"))
        assertTrue(dates.isAfterToday("2999-01-01 00:00:00"))
        assertFalse(dates.isBeforeToday("2999-01-01 00:00:00"))
        assertFalse(dates.isBeforeToday("yesterday"))
        assertFalse(dates.isAfterToday("tomorrow"))
    }
}
