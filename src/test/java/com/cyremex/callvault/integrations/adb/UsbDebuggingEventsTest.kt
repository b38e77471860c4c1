/*
 * Fills the USB debugging event trail with 3000 records and checks that it stays within a size cap
 * and still ends with the newest record, then checks the bounded pending-id list.
 */
package com.cyremex.callvault.integrations.adb

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbDebuggingEventsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun trailStaysBoundedAndPendingKeepsLastFive() {
        repeat(3000) { UsbDebuggingEvents.record(ctx, "usb debugging turned off by the system, event $it") }
        val trail = UsbDebuggingEvents.readForReport(ctx)!!
        assertTrue(trail.length <= 128 * 1024)
        assertTrue(trail.trimEnd().endsWith("event 2999"))

        (1L..7L).forEach { UsbDebuggingEvents.addPending(ctx, it) }
        // Of ids 1 to 7 only 3 to 7 are kept, and clearing 4 leaves 3, 5, 6, 7.
        UsbDebuggingEvents.clearPending(ctx, 4L)
        assertEquals(listOf(3L, 5L, 6L, 7L), UsbDebuggingEvents.pending(ctx))
    }
}
