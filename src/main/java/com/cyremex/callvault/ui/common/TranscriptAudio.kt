package com.cyremex.callvault.ui.common

/** What a library row says about the audio behind a transcript or summary. */
object TranscriptAudio {
    /** The badge beside a row's title: [TextOnlyBadge] or [ImportedBadge]. */
    enum class RowBadge { TextOnly, Imported }

    /**
     * [RowBadge.TextOnly] when the recording is gone and only the text is left, else
     * [RowBadge.Imported] for an imported file, else no badge.
     */
    fun badgeFor(hasAudio: Boolean, imported: Boolean): RowBadge? = when {
        !hasAudio -> RowBadge.TextOnly
        imported -> RowBadge.Imported
        else -> null
    }
}
