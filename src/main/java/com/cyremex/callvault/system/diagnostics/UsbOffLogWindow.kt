package com.cyremex.callvault.system.diagnostics

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Picks the logcat lines around the moment USB/debug mode got turned off. A logcat line's own
 * printed timestamp ("MM-dd HH:mm:ss.SSS") is translated back to epoch millis so it can be
 * compared against the event time.
 *
 * Kept free of Android classes.
 */
object UsbOffLogWindow {
    /** How much context to keep before the USB-off moment. */
    const val LEAD_MS = 15_000L

    /** How much context to keep after the USB-off moment. */
    const val TRAIL_MS = 10_000L

    /** Maximum number of kept lines. */
    const val MAX_LINES = 120

    /** Per-line character cap. */
    const val MAX_LINE_CHARS = 300

    /**
     * Matches lines related to USB, ADB, or developer/debugging activity. Lowercase `adb`/`usb`
     * only count when not preceded by a letter.
     */
    private val KEYWORDS = Regex(
        "Adb|ADB|Usb|USB|(?<![A-Za-z])(adb|usb)|[Dd]ebugg|[Dd]evelop",
    )

    private val STAMP = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")
    /**
     * Groups 1–6 are the timestamp fields and group 7 the pid. A line only matches when two
     * whitespace-separated numbers (pid, then tid) follow the timestamp.
     */
    private val LINE = Regex("""^(\d{2})-(\d{2}) (\d{2}):(\d{2}):(\d{2})\.(\d{3})\s+(\d+)\s+\d+\s""")

    /**
     * The start of the lead window, formatted as logcat's "MM-dd HH:mm:ss.SSS" timestamp.
     */
    fun startStamp(eventMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(eventMs - LEAD_MS), zone).format(STAMP)

    /**
     * Keeps only `lines` that fall within `[eventMs - LEAD_MS, eventMs + TRAIL_MS]` and mention
     * USB/ADB/debugging, capped at [MAX_LINES] and [MAX_LINE_CHARS] each, in original order.
     *
     * Lines whose timestamp can't be parsed are dropped.
     */
    fun select(
        lines: Sequence<String>,
        eventMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<String> {
        // Logcat timestamps have no year, so every line gets the year of the event.
        val year = LocalDateTime.ofInstant(Instant.ofEpochMilli(eventMs), zone).year
        val windowStart = eventMs - LEAD_MS
        val windowEnd = eventMs + TRAIL_MS
        // Lazy: filtering runs before the cap, so the first 120 matching lines in input order are
        // kept, and input is read no further once 120 are found.
        return lines
            .filter { line ->
                val t = timeOf(line, year, zone) ?: return@filter false
                // Both ends are inclusive: a 25 s span from 15 s before to 10 s after the event.
                t in windowStart..windowEnd && KEYWORDS.containsMatchIn(line)
            }
            .take(MAX_LINES)
            .map { it.take(MAX_LINE_CHARS) }
            .toList()
    }

    /**
     * Distinct process ids (the first number after the timestamp in a logcat line's header, e.g.
     * `08-02 10:15:03.123  1234  5678  I Tag: ...` has pid 1234) seen in [lines]. Lines without
     * a leading timestamp are skipped.
     */
    fun pidsOf(lines: List<String>): Set<Int> =
        lines.mapNotNull { LINE.find(it)?.groupValues?.get(7)?.toIntOrNull() }.toSet()

    /**
     * Maps each of [pids] to a process name parsed from `ps` output: the second column is taken
     * as the pid and the rest of the row as the name ("?" if missing).
     */
    fun processNames(psOutput: String?, pids: Set<Int>): Map<Int, String> {
        if (psOutput == null || pids.isEmpty()) return emptyMap()
        return buildMap {
            psOutput.lineSequence().forEach { line ->
                val parts = line.trim().split(Regex("\\s+"), limit = 3)
                // A header row fails here because its second column is not a number.
                val pid = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
                // With limit = 3 the name keeps any spaces in the rest of the row. A pid listed
                // twice keeps its last row.
                if (pid in pids) put(pid, parts.getOrNull(2) ?: "?")
            }
        }
    }

    /** Epoch millis of a logcat line's timestamp in the given year, or null if it can't be parsed. */
    private fun timeOf(line: String, year: Int, zone: ZoneId): Long? {
        val m = LINE.find(line) ?: return null
        val g = m.groupValues
        // LocalDateTime.of throws on an impossible date such as 02-30; that line is then dropped
        // as unparseable.
        return runCatching {
            // Milliseconds become nanoseconds, e.g. "123" gives 123_000_000.
            LocalDateTime.of(
                year,
                g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].toInt(), g[5].toInt(),
                g[6].toInt() * 1_000_000,
            ).atZone(zone).toInstant().toEpochMilli()
        }.getOrNull()
    }
}
