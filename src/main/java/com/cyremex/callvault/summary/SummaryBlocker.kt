package com.cyremex.callvault.summary

/** Why a recording can't be summarised now. */
enum class SummaryBlocker {
    /** The summary model is not installed. */
    NO_MODEL,

    /** The recording has no transcript. */
    NO_TRANSCRIPT,

    /** Its transcript is queued or being made. */
    TRANSCRIBING,

    /** Its transcription stopped before it finished. */
    UNFINISHED,

    /** The transcript holds no words. */
    EMPTY,

    /** Another summary is being made. */
    SUMMARISING,
}
