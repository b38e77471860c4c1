package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.FtsOptions

/** Full-text index over [CallSummaryEntry.searchText]. */
@Fts4(contentEntity = CallSummaryEntry::class, tokenizer = FtsOptions.TOKENIZER_UNICODE61)
@Entity(tableName = "call_summaries_fts")
data class CallSummaryFts(val searchText: String)
