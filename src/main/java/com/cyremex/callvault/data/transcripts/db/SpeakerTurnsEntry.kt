package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The speaker turns of one call. [turns] is a JSON array ("[]" when none were heard),
 * [outgoing] whether the call was placed from this phone, and [observedMap] the key of the
 * channel map that the call's opening suggested, or the one the user gave when [confirmed].
 */
@Entity(tableName = "speaker_turns")
data class SpeakerTurnsEntry(
    @PrimaryKey val displayName: String,
    val turns: String,
    val outgoing: Boolean,
    val observedMap: String,
    val updatedAt: Long,
    val confirmed: Boolean = false,
)
