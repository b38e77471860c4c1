/*
 * Runs one daemon thread per process that sleeps in TICK_MS steps and compares uptime before and
 * after each sleep. AppPausePolicy turns an oversized gap into a pause length, which record stores
 * as the last time, a count and the longest pause, and logs to the transport timeline.
 * lastPauseAt, preferRecorderCapture and summaryForReport only read those preferences, so they
 * work whether or not the watchdog is running.
 */
package com.cyremex.callvault.services.recording

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

import com.cyremex.callvault.integrations.adb.TransportTimeline
import com.cyremex.callvault.utils.AppLogger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Watches for pauses as measured by [AppPausePolicy] and persists the evidence: an
 * "app paused by the phone for Ns" event in the transport timeline, and three small
 * preferences for the report summary and the call-start policy.
 */
object AppPauseWatch {

    private const val TAG = "CV:AppPause"
    private const val PREFS = "cv_app_pause"
    private const val KEY_LAST_AT = "last_at"
    private const val KEY_COUNT = "count"
    private const val KEY_LONGEST_MS = "longest_ms"

    /**
     * Read and written only inside the synchronized start and stop, so concurrent starts cannot
     * launch two watchdogs.
     */
    private var thread: Thread? = null

    /** Starts this process's watchdog; a no-op if it is already running. */
    @Synchronized
    fun start(context: Context) {
        if (thread?.isAlive == true) return
        val app = context.applicationContext
        thread = Thread {
            // uptimeMillis excludes deep sleep, so the device sleeping does not by itself widen
            // the gap.
            var before = SystemClock.uptimeMillis()
            while (true) {
                try {
                    Thread.sleep(AppPausePolicy.TICK_MS)
                } catch (_: InterruptedException) {
                    // stop interrupts the sleep, and the thread exits here.
                    return@Thread
                }
                val after = SystemClock.uptimeMillis()
                // With before 1000 and after 16000, the gap is 16000 − 1000 − 3000 = 12000, which
                // is at least 10000 and so counts as paused; with after 12000, the gap is 8000 and
                // the result is 0.
                val paused = AppPausePolicy.pausedMs(before, after)
                // A failing preference write or timeline event is logged and does not end the
                // loop.
                if (paused > 0) runCatching { record(app, paused) }.onFailure {
                    AppLogger.w(TAG, "Could not record a pause: ${it.message}")
                }
                // Each tick measures only its own sleep, so one pause is counted once.
                before = after
            }
        }.apply {
            isDaemon = true
            name = "cv-app-pause-watch"
            start()
        }
    }

    @Synchronized
    fun stop() {
        // Clearing the field lets a later start spawn a new thread.
        thread?.interrupt()
        thread = null
    }

    /** The call-start policy read. */
    fun preferRecorderCapture(context: Context): Boolean =
        AppPausePolicy.preferRecorderCapture(lastPauseAt(context), System.currentTimeMillis())

    /**
     * Returns 0 when nothing has been recorded or the read throws; the policy treats 0 as no
     * pause.
     */
    fun lastPauseAt(context: Context): Long =
        runCatching { prefs(context).getLong(KEY_LAST_AT, 0L) }.getOrDefault(0L)

    /** "3, longest 41s, last 2026-07-28 20:46:20" for the diagnostic report. */
    fun summaryForReport(context: Context): String {
        val p = prefs(context)
        val count = p.getInt(KEY_COUNT, 0)
        // A count of 0 means record has never run, so there is no last time to format.
        if (count == 0) return "none seen"
        val last = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(Date(p.getLong(KEY_LAST_AT, 0L)))
        // Integer division truncates, so 41900 ms shows as 41s.
        return "$count, longest ${p.getLong(KEY_LONGEST_MS, 0L) / 1000}s, last $last"
    }

    private fun record(context: Context, pausedMs: Long) {
        val now = System.currentTimeMillis()
        val p = prefs(context)
        // The count and the longest pause are read before the edit, and apply persists them
        // asynchronously.
        p.edit()
            .putLong(KEY_LAST_AT, now)
            .putInt(KEY_COUNT, p.getInt(KEY_COUNT, 0) + 1)
            .putLong(KEY_LONGEST_MS, maxOf(p.getLong(KEY_LONGEST_MS, 0L), pausedMs))
            .apply()
        val seconds = pausedMs / 1000
        AppLogger.w(TAG, "The phone paused CallVault for ${seconds}s; calls now record through the recorder process")
        TransportTimeline.event(context, "app paused by the phone for ${seconds}s")
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
