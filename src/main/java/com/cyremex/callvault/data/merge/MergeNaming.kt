package com.cyremex.callvault.data.merge

/**
 * Produces filenames for a merged recording by shifting the date carried in a base stem.
 *
 * Two stem shapes are recognised:
 *
 *  1. `yyyyMMdd_HHmmss.SSS`          the milliseconds are bumped (wrapping within the second)
 *  2. `@Name_yyyyMMddHHmmss`         the time is bumped in seconds
 *
 * Any other stem gets a numeric suffix instead.
 */
object MergeNaming {

    /** `yyyyMMdd_HHmmss.SSS`; group 2 is the milliseconds. */
    private val MILLIS_DATE = Regex("""(?<!\d)(\d{8}_\d{6})\.(\d{3})(?!\d)""")

    /** Tail of scheme `@Sender_yyyymmddhhmmss`. */
    private val HONOR_DATE = Regex("""(@[^@]*_)(\d{14})$""")

    /**
     * Derives a stem from [stem] with its date moved forward by [by] units.
     *
     * When [stem] carries no parseable date the result gets a numeric suffix instead.
     */
    fun bumpedStem(stem: String, by: Int): String {
        // The millisecond shape is tried first and wins when a stem matches both.
        MILLIS_DATE.find(stem)?.let { m ->
            val bumpedMs = "%03d".format((m.groupValues[2].toInt() + by) % 1000)
            return stem.replaceRange(m.groups[2]!!.range, bumpedMs)
        }
        HONOR_DATE.find(stem)?.let { m ->
            val fmt = java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).apply { isLenient = false }
            val parsed = runCatching { fmt.parse(m.groupValues[2]) }.getOrNull() ?: return "${stem}_$by"
            val epochPlusOffset = parsed.time + by * 1000L
            return stem.replaceRange(m.groups[2]!!.range, fmt.format(epochPlusOffset))
        }
        return "${stem}_$by"
    }
}
