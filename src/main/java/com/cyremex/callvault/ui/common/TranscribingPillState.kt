package com.cyremex.callvault.ui.common

/** What the "transcribing" pill shows, built from the running transcription worker's progress. */
sealed class TranscribingPillState {
    /** No transcription is running. */
    data object Hidden : TranscribingPillState()

    /** A worker runs but has not named its first recording yet. */
    data object Starting : TranscribingPillState()

    /** One recording is being transcribed; [percent] 0 means not reported yet. */
    data class Single(val current: String, val percent: Int) : TranscribingPillState()

    /** Recording [position] of [total] in a batch is being transcribed. */
    data class Batch(
        val current: String,
        val position: Int,
        val total: Int,
        val percent: Int,
    ) : TranscribingPillState()

    /** The progress of the recording named [name], or 0 when another one (or none) is running. */
    fun percentFor(name: String): Int = when (this) {
        is Single -> if (current == name) percent else 0
        is Batch -> if (current == name) percent else 0
        Hidden, Starting -> 0
    }

    companion object {
        /**
         * [completed] of [total] recordings are done and [current] is at [percent]. A batch of
         * more than one shows its position, which is the one after those completed, never past
         * [total].
         */
        fun from(
            running: Boolean,
            completed: Int,
            total: Int,
            current: String?,
            percent: Int,
        ): TranscribingPillState = when {
            !running -> Hidden
            current == null -> Starting
            total > 1 -> Batch(current, (completed + 1).coerceAtMost(total), total, percent)
            else -> Single(current, percent)
        }
    }
}
