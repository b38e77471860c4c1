package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The stored summary of one call: [document] is the summary as JSON (the shape of
 * `SummaryGrammar`), [model] the model that wrote it, and [searchText] the plain words that the
 * full-text index covers.
 */
@Entity(tableName = "call_summaries")
data class CallSummaryEntry(
    @PrimaryKey val displayName: String,
    val document: String,
    val model: String,
    val createdAt: Long,
    val searchText: String,
)
