package com.cyremex.callvault.ui.common

import com.cyremex.callvault.R

/** The "what's new" entries of the releases, newest first. */
object ReleaseHighlights {
    /** How many releases the what's-new dialog lists. */
    private const val RECENT_COUNT = 3

    /** Every release with highlights, newest first; [ReleaseHighlight.items] is a string array. */
    private val ALL = listOf(
        ReleaseHighlight("2.5.1", R.string.whatsnew_251_title, R.array.whatsnew_251_items),
        ReleaseHighlight("2.5.0", R.string.whatsnew_250_title, R.array.whatsnew_250_items),
        ReleaseHighlight("2.4.9", R.string.whatsnew_249_title, R.array.whatsnew_249_items),
        ReleaseHighlight("2.4.8", R.string.whatsnew_248_title, R.array.whatsnew_248_items),
        ReleaseHighlight("2.4.7", R.string.whatsnew_247_title, R.array.whatsnew_247_items),
        ReleaseHighlight("2.4.6", R.string.whatsnew_246_title, R.array.whatsnew_246_items),
        ReleaseHighlight("2.4.5", R.string.whatsnew_245_title, R.array.whatsnew_245_items),
        ReleaseHighlight("2.4.4", R.string.whatsnew_244_title, R.array.whatsnew_244_items, whereToFind = R.string.whatsnew_244_where),
        ReleaseHighlight("2.4.3", R.string.whatsnew_243_title, R.array.whatsnew_243_items, whereToFind = R.string.whatsnew_243_where),
        ReleaseHighlight("2.4.1", R.string.whatsnew_241_title, R.array.whatsnew_241_items, whereToFind = R.string.whatsnew_241_where),
        ReleaseHighlight("2.4.0", R.string.whatsnew_240_title, R.array.whatsnew_240_items, whereToFind = R.string.whatsnew_240_where),
        ReleaseHighlight("2.3.0", R.string.whatsnew_230_title, R.array.whatsnew_230_items, whereToFind = R.string.whatsnew_230_where),
    )

    /** The newest releases, newest first: the first is shown in full, the rest as one line each. */
    fun recent(): List<ReleaseHighlight> = ALL.take(RECENT_COUNT)
}
