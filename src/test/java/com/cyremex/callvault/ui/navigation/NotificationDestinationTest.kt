/*
 * Checks NotificationDestination.fromIntentExtra: a known key maps to its destination, an unknown
 * key maps to None, and true as the second argument gives None even for a known key.
 */
package com.cyremex.callvault.ui.navigation

import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationDestinationTest {
    @Test
    fun readsKnownKeysAndIgnoresHistoryRelaunches() {
        assertEquals(NotificationDestination.TranscriptFailed, NotificationDestination.fromIntentExtra("transcript_failed", false))
        assertEquals(NotificationDestination.None, NotificationDestination.fromIntentExtra("transcript", true))
        assertEquals(NotificationDestination.None, NotificationDestination.fromIntentExtra("nope", false))
    }
}
