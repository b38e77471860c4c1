package com.cyremex.callvault.ui.screens

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/**
 * Waits for [done] while running the main looper: work that comes back from a background
 * dispatcher to the main one only runs when the looper is idled.
 */
fun ComposeTestRule.settle(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Condition still not met after $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        Thread.sleep(20)
    }
    waitForIdle()
}

/** The transcripts database is process-wide; each test has a new app, so it is dropped. */
fun closeTranscriptDatabase() {
    val field = com.cyremex.callvault.data.transcripts.db.TranscriptDatabase::class.java.getDeclaredField("instance")
        .apply { isAccessible = true }
    (field.get(null) as com.cyremex.callvault.data.transcripts.db.TranscriptDatabase?)?.close()
    field.set(null, null)
}
