package com.cyremex.callvault.data

import androidx.annotation.StringRes
import com.cyremex.callvault.R
import kotlin.math.abs

/**
 * The retention choices offered for local and Drive recordings. [days] is how old a recording
 * may get before it is cleaned up; 0 keeps recordings forever.
 */
enum class RetentionPeriod(val days: Int, @StringRes val labelRes: Int) {
    KEEP_FOREVER(0, R.string.retention_keep_forever),
    DAILY(1, R.string.retention_daily),
    WEEKLY(7, R.string.retention_weekly),
    BIWEEKLY(14, R.string.retention_biweekly),
    MONTHLY(30, R.string.retention_monthly),
    DAYS_60(60, R.string.retention_60_days),
    DAYS_90(90, R.string.retention_90_days),
    DAYS_120(120, R.string.retention_120_days);

    companion object {
        /**
         * Snaps any stored day count to an entry: 0 or less is [KEEP_FOREVER], anything else the
         * nearest limited period. On a tie the longer period wins, so a snapped label never
         * promises an earlier clean-up than the one stored (4 days reads as weekly).
         */
        fun fromDays(days: Int): RetentionPeriod {
            if (days <= 0) return KEEP_FOREVER
            return entries.filter { it.days > 0 }
                .minWith(compareBy<RetentionPeriod> { abs(it.days - days) }.thenByDescending { it.days })
        }
    }
}
