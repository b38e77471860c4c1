package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.FtsOptions

/** Full-text index over the text of [TranscriptSegmentEntry]; the triggers in the database keep it in step. */
@Fts4(contentEntity = TranscriptSegmentEntry::class, tokenizer = FtsOptions.TOKENIZER_UNICODE61)
@Entity(tableName = "transcript_segments_fts")
data class TranscriptSegmentFts(val text: String)
