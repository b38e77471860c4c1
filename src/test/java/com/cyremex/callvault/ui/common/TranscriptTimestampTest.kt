/*
 * Checks TranscriptTimestamp.format: negative input clamps to 0:00, 65 999 ms truncates to 1:05,
 * and 3 725 000 ms is 1 h 2 min 5 s, shown as 1:02:05.
 */
package com.cyremex.callvault.ui.common

import org.junit.Assert.assertEquals
import org.junit.Test

class TranscriptTimestampTest {
    @Test
    fun showsHoursOnlyFromAnHourOn() {
        assertEquals("0:00", TranscriptTimestamp.format(-5))
        assertEquals("1:05", TranscriptTimestamp.format(65_999))
        assertEquals("1:02:05", TranscriptTimestamp.format(3_725_000))
    }
}
