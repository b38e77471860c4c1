package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.FtsOptions

/** Full-text index over the text of [RecordingNoteEntry]. */
@Fts4(contentEntity = RecordingNoteEntry::class, tokenizer = FtsOptions.TOKENIZER_UNICODE61)
@Entity(tableName = "recording_notes_fts")
data class RecordingNoteFts(val text: String)
