package com.cyremex.callvault.integrations.adb

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Append-only local trail of USB-debugging events, bounded at [MAX_BYTES], plus
 * two small timestamp lists (pending captures and recent restores) kept in
 * shared preferences.
 */
object UsbDebuggingEvents {

    private const val FILE_NAME = "usb_debugging_events.txt"
    private const val MAX_BYTES = 128 * 1024
    private const val PREFS = "cv_usb_debugging_events"
    /** Timestamps of pending captures, at most [MAX_PENDING] kept. */
    private const val KEY_PENDING = "pending_capture"
    private const val MAX_PENDING = 5
    /** Timestamps of recent ADB restores, for the bounded restore budget. */
    private const val KEY_RESTORES = "restores"
    private const val KEEP_LIST = 10
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the lock in record.
     */
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val lock = Any()

    fun record(context: Context, line: String) {
        synchronized(lock) {
            // Any I/O failure drops the line silently rather than throwing to the caller.
            runCatching {
                val f = File(context.filesDir, FILE_NAME)
                f.appendText("${stamp.format(Date())} $line\n")
                if (f.length() > MAX_BYTES) {
                    // Keep the most recent half, cut on a line boundary.
                    val text = f.readText()
                    // Example: at 131,100 chars it keeps from char 65,550 onward, then drops the
                    // partial line up to the next newline.
                    f.writeText(text.substring(text.length / 2).substringAfter('\n'))
                }
            }
        }
    }

    /**
     * Null when the file is missing, empty or unreadable.
     */
    fun readForReport(context: Context): String? = runCatching {
        File(context.filesDir, FILE_NAME).takeIf { it.exists() && it.length() > 0 }?.readText()
    }.getOrNull()

    /** Queue a pending capture at [atMs], keeping the last [MAX_PENDING]. */
    fun addPending(context: Context, atMs: Long) = edit(context, KEY_PENDING) { pending ->
        (pending + atMs).takeLast(MAX_PENDING)
    }

    /** Pending capture timestamps, in the order they were added. */
    fun pending(context: Context): List<Long> = list(context, KEY_PENDING)

    /**
     * Removes only the first matching timestamp; does nothing if atMs is absent.
     */
    fun clearPending(context: Context, atMs: Long) = edit(context, KEY_PENDING) { pending ->
        pending - atMs     // remove this timestamp
    }

    /** Record a restore at [atMs], keeping the last [KEEP_LIST]. */
    fun addRestore(context: Context, atMs: Long) = edit(context, KEY_RESTORES) { restores ->
        (restores + atMs).takeLast(KEEP_LIST)
    }

    fun recentRestores(context: Context): List<Long> = list(context, KEY_RESTORES)

    /** Comma-separated timestamps; entries that don't parse are skipped. */
    private fun list(context: Context, key: String): List<Long> = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(key, "").orEmpty()
        .split(',').mapNotNull { it.toLongOrNull() }

    /**
     * A missing key reads as "", which splits to one blank entry that parsing skips, giving an
     * empty list.
     */
    private fun edit(context: Context, key: String, change: (List<Long>) -> List<Long>) =
        synchronized(lock) {
            // Read-modify-write runs under the same lock as record, so concurrent edits don't drop
            // each other's changes.
            val changed = change(list(context, key))
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(key, changed.joinToString(",")).apply()
        }
}
