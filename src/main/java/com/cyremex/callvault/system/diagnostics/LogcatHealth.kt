package com.cyremex.callvault.system.diagnostics

/**
 * Pure logic for reading a logcat dump: how current it is, and which lines
 * mention debugging.
 */
object LogcatHealth {

    /** Most debugging lines kept from a dump. */
    const val MAX_DEBUG_LINES: Int = 150

    /** Most ring-buffer size lines shown. */
    private const val MAX_SIZE_LINES: Int = 8

    /** The `MM-DD HH:MM:SS` part of a threadtime line (`09-14 11:42:03.123 ...`). */
    private val STAMP = Regex("""^(\d{2}-\d{2} \d{2}:\d{2}:\d{2})\.\d{3}\s""")

    /**
     * Words that mark a line as being about debugging or developer options,
     * matched against the whole line rather than the tag.
     */
    private val DEBUGGING = Regex(
        // Lowercase `adb`/`usb` only count when no letter precedes them.
        """Adb|ADB|Usb|USB|(?<![A-Za-z])(adb|usb)|[Dd]ebugg|[Dd]evelop""",
    )

    /**
     * Summarize dump coverage (line count, oldest and newest timestamp) and the
     * given ring-buffer size lines.
     */
    fun render(raw: String, ringSizes: String?): String = buildString {
        appendLine("--- Is the phone's log current? ---")
        // Oldest and newest are the first and last stamped lines in dump order, not sorted;
        // unstamped lines are not counted.
        val stamps = raw.lineSequence().mapNotNull { STAMP.find(it)?.groupValues?.get(1) }.toList()
        append("Lines read: ${stamps.size}.")
        append(" Oldest: ${stamps.firstOrNull() ?: "?"}.")
        appendLine(" Newest: ${stamps.lastOrNull() ?: "?"}.")
        // A null size dump is treated like a blank one, and blank lines are dropped before the
        // limit applies.
        val sizes = ringSizes?.lineSequence()
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toList()
            .orEmpty()
        // With no size lines the whole "Log buffers" header is omitted.
        if (sizes.isNotEmpty()) {
            appendLine("Log buffers:")
            // At most 8 lines are shown, with no count of the rest.
            sizes.take(MAX_SIZE_LINES).forEach { appendLine("    $it") }
        }
    }

    /**
     * Timestamped logcat entries that mention debugging work, in their original
     * order, keeping the newest [MAX_DEBUG_LINES].
     */
    fun debuggingLines(raw: String): List<String> =
        raw.lineSequence()
            .filter { STAMP.containsMatchIn(it) && DEBUGGING.containsMatchIn(it) }
            .toList()
            .takeLast(MAX_DEBUG_LINES)
}
