package com.cyremex.callvault.transcription

/**
 * Pure state behind the transcript notification shade.
 */
object TranscriptNotice {

    /**
     * The display name is null whenever the count is above one, and the count starts at 1.
     */
    data class Shade(val count: Int, val displayName: String?, val audioDeleted: Boolean)

    enum class Outcome { Stored, StoredAndAudioDeleted, Failed, FailedPreviousKept }

    /**
     * Shade state after one more transcript. The first entry names the
     * recording; once there is a previous entry, the count grows and the
     * name and audio-deleted flag are dropped.
     */
    fun after(previous: Shade?, displayName: String, audioDeleted: Boolean = false): Shade =
        if (previous == null) Shade(count = 1, displayName = displayName, audioDeleted = audioDeleted)
        else Shade(count = previous.count + 1, displayName = null, audioDeleted = false)
}
