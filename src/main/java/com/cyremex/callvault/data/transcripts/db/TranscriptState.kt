package com.cyremex.callvault.data.transcripts.db

import androidx.room.TypeConverter

/** Where a recording's transcription stands. */
enum class TranscriptState { QUEUED, RUNNING, DONE, FAILED }

/**
 * Stores a [TranscriptState] as TEXT under its name, so the stored value does not depend on the
 * order of the enum.
 */
class TranscriptStateConverter {
    @TypeConverter
    fun toKey(state: TranscriptState): String = state.name

    /** Throws for a key that names no state. */
    @TypeConverter
    fun fromKey(key: String): TranscriptState = TranscriptState.valueOf(key)
}
