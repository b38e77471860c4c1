/*
 * Sorts transcript rows by state into the working, failed and ready lists, and adds the names
 * still waiting for a row. Groups keeps input order in each list. It can also be cut down to ready
 * rows alone, for example to match a selection.
 */
package com.cyremex.callvault.data.transcripts

import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState

/**
 * Groups transcript entries into the sections of the Transcripts screen.
 */
object TranscriptsPage {

    /**
     * Split entries into the buckets the screen draws.
     *
     * A name from [transcribeOnly] is listed as waiting only when no entry has
     * that name yet.
     */
    fun group(
        entries: List<TranscriptEntry>,
        transcribeOnly: List<String> = emptyList(),
    ): Groups {
        // Names of rows in any state. Example: rows a DONE and b FAILED with transcribeOnly [b, c]
        // give waiting [c], because b already has a row.
        val represented = entries.mapTo(HashSet()) { it.displayName }
        // Each row falls into exactly one list by its state, and every filter keeps the input
        // order.
        return Groups(
            working = entries.filter { it.state == TranscriptState.QUEUED || it.state == TranscriptState.RUNNING },
            failed = entries.filter { it.state == TranscriptState.FAILED },
            ready = entries.filter { it.state == TranscriptState.DONE },
            waiting = transcribeOnly.filter { it !in represented },
        )
    }

    data class Groups(
        val working: List<TranscriptEntry>,
        val failed: List<TranscriptEntry>,
        val ready: List<TranscriptEntry>,
        val waiting: List<String> = emptyList(),
    ) {
        /**
         * True only when all four lists are empty, including waiting.
         */
        val isEmpty: Boolean get() = working.isEmpty() && failed.isEmpty() && ready.isEmpty() && waiting.isEmpty()

        /** Names of the ready transcripts, in list order. */
        fun selectableNames(): Set<String> = ready.mapTo(LinkedHashSet()) { it.displayName }

        /**
         * Only the ready transcripts whose names are in [names]; the other
         * sections are left empty.
         */
        fun matching(names: Set<String>): Groups = Groups(
            working = emptyList(),
            failed = emptyList(),
            ready = ready.filter { it.displayName in names },
        )
    }
}
