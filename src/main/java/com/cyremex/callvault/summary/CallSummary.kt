package com.cyremex.callvault.summary

import org.json.JSONArray
import org.json.JSONObject

/**
 * A summary of one call, in the fields and order of [SummaryGrammar]: what the call was for
 * ([intent]), the [summary] itself, and the lists of key points, decisions, action items and
 * key facts.
 */
data class CallSummary(
    val intent: String,
    val summary: String,
    val keyPoints: List<String>,
    val decisions: List<String>,
    val actionItems: List<String>,
    val keyFacts: List<String>,
) {
    /** The JSON document that is stored, in the grammar's field order. */
    fun toJson(): String = JSONObject()
        .put("intent", intent)
        .put("summary", summary)
        .put("keyPoints", JSONArray(keyPoints))
        .put("decisions", JSONArray(decisions))
        .put("actionItems", JSONArray(actionItems))
        .put("keyFacts", JSONArray(keyFacts))
        .toString()

    /** The plain words the full-text index covers: every field, one per line. */
    fun searchText(): String =
        (listOf(intent, summary) + keyPoints + decisions + actionItems + keyFacts)
            .filter { it.isNotBlank() }
            .joinToString("\n")

    companion object {
        /** Reads a model's output; null when it is not an object with a summary. */
        fun parse(json: String): CallSummary? {
            val doc = runCatching { JSONObject(json.trim()) }.getOrNull() ?: return null
            val summary = doc.optString("summary").trim()
            if (summary.isEmpty()) return null
            return CallSummary(
                intent = doc.optString("intent").trim(),
                summary = summary,
                keyPoints = doc.strings("keyPoints"),
                decisions = doc.strings("decisions"),
                actionItems = doc.strings("actionItems"),
                keyFacts = doc.strings("keyFacts"),
            )
        }

        private fun JSONObject.strings(key: String): List<String> {
            val array = optJSONArray(key) ?: return emptyList()
            return (0 until array.length())
                .map { array.optString(it).trim() }
                .filter { it.isNotEmpty() }
                .take(SummaryGrammar.MAX_LIST_ITEMS)
        }
    }
}
