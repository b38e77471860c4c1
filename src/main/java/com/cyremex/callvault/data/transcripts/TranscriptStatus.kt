/*
 * Maps a stored transcript state onto the status shown for a recording, adding NONE for a
 * recording that has no row yet.
 */
package com.cyremex.callvault.data.transcripts

import com.cyremex.callvault.data.transcripts.db.TranscriptState

/**
 * Transcript status of a recording. A null row (no entry yet) means [NONE].
 */
enum class TranscriptStatus {
    NONE, QUEUED, RUNNING, DONE, FAILED;

    companion object {
        /**
         * The when has no else branch, so a new TranscriptState value stops compilation here until
         * it is mapped.
         */
        fun of(state: TranscriptState?): TranscriptStatus = when (state) {
            null -> NONE
            TranscriptState.QUEUED -> QUEUED
            TranscriptState.RUNNING -> RUNNING
            TranscriptState.DONE -> DONE
            TranscriptState.FAILED -> FAILED
        }
    }
}
