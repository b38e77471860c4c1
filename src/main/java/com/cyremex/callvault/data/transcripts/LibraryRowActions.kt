package com.cyremex.callvault.data.transcripts

import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat

/**
 * Which options the rows of the library pages offer: the row menu of one transcript or summary,
 * the formats it can be saved in, and the prompt before a bulk delete.
 */
object LibraryRowActions {

    /** The two library pages. */
    enum class Page { Transcripts, Summaries }

    /**
     * One row's menu. [delete] is the page whose record a delete removes, or null when the row
     * cannot be deleted from its menu.
     */
    data class Menu(
        val share: Boolean,
        val save: Boolean,
        val transcribeAgain: Boolean,
        val delete: Page?,
    ) {
        /** True when the menu has no option at all, so no menu button is drawn. */
        val isEmpty: Boolean
            get() = !share && !save && !transcribeAgain && delete == null
    }

    /** The prompt before deleting the checked rows of a page. */
    enum class BulkPrompt {
        Summaries,

        /** Every checked transcript still has its recording. */
        Transcripts,

        /** Some checked transcripts have no recording, so their transcript is all that is left. */
        TranscriptsSomeAllThatIsLeft,
    }

    /** A row with no options. */
    val NONE = Menu(share = false, save = false, transcribeAgain = false, delete = null)

    /** A stored summary can be shared, saved and deleted; it is never transcribed again here. */
    fun forStoredSummary(): Menu = Menu(share = true, save = true, transcribeAgain = false, delete = Page.Summaries)

    /**
     * A transcript can be saved once it is done. It can be shared when there is something to
     * send: the recording or the finished text. Transcribing again needs the recording and no run
     * under way.
     */
    fun forTranscript(state: TranscriptState, audioAvailable: Boolean): Menu {
        val done = state == TranscriptState.DONE
        val settled = done || state == TranscriptState.FAILED
        return Menu(
            share = audioAvailable || done,
            save = done,
            transcribeAgain = audioAvailable && settled,
            delete = Page.Transcripts,
        )
    }

    /** Timed subtitles only make sense for a transcript; a summary has no times. */
    fun formatsFor(page: Page): List<TranscriptFormat> = when (page) {
        Page.Transcripts -> TranscriptFormat.entries
        Page.Summaries -> TranscriptFormat.entries.filter { it != TranscriptFormat.SRT }
    }

    /** [textOnlyCount] is how many checked transcripts have no recording left. */
    fun bulkPrompt(page: Page, textOnlyCount: Int): BulkPrompt = when (page) {
        Page.Summaries -> BulkPrompt.Summaries
        Page.Transcripts -> if (textOnlyCount > 0) BulkPrompt.TranscriptsSomeAllThatIsLeft else BulkPrompt.Transcripts
    }
}
