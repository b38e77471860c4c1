package com.cyremex.callvault.ui.screens

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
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
    // Work still running (a waveform drawn for the clip screen) would open it again for this app in the next test.
    val work = WorkManager.getInstance(ApplicationProvider.getApplicationContext())
    val end = System.currentTimeMillis() + 10_000
    while (work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
    val field = com.cyremex.callvault.data.transcripts.db.TranscriptDatabase::class.java.getDeclaredField("instance")
        .apply { isAccessible = true }
    (field.get(null) as com.cyremex.callvault.data.transcripts.db.TranscriptDatabase?)?.close()
    field.set(null, null)
}
