package com.cyremex.callvault.data.transcripts

import java.util.Locale

/**
 * Turns what was typed into the search line of a library page into a full-text query, and a
 * matching text into the short excerpt shown under the row.
 */
object PageSearch {

    /** How many characters of text an excerpt shows at most. */
    private const val EXCERPT_CHARS = 120

    /** How many characters an excerpt keeps before the first match. */
    private const val LEAD_CHARS = 30

    private val NOT_A_WORD = Regex("[^\\p{L}\\p{N}]+")

    /**
     * A search hit as shown under its row: the words around the first match, and [atMs], where
     * in the call the matching line starts (null for a summary).
     */
    data class Excerpt(val text: String, val atMs: Long?)

    /** The words of [query], lower-cased; punctuation and FTS operators split words like spaces. */
    private fun words(query: String): List<String> =
        query.split(NOT_A_WORD).filter { it.isNotEmpty() }.map { it.lowercase(Locale.ROOT) }

    /**
     * An FTS4 MATCH expression that needs every typed word, each as the start of a word: "Bob
     * call" gives `bob* call*`. Null when nothing searchable was typed.
     */
    fun matchExpression(query: String): String? =
        words(query).takeIf { it.isNotEmpty() }?.joinToString(" ") { "$it*" }

    /**
     * The part of [text] around the first place a word of [query] starts, at most
     * [EXCERPT_CHARS] long, with "…" where text was cut. A text that does not contain any word
     * starts at its beginning.
     */
    fun excerpt(text: String, query: String, atMs: Long?): Excerpt {
        val flat = text.replace(Regex("\\s+"), " ").trim()
        if (flat.length <= EXCERPT_CHARS) return Excerpt(flat, atMs)
        val lower = String(CharArray(flat.length) { flat[it].lowercaseChar() })
        val hit = words(query).mapNotNull { word -> wordStart(lower, word) }.minOrNull() ?: 0
        var from = (hit - LEAD_CHARS).coerceAtLeast(0)
        // Start on a word, not in the middle of one.
        if (from > 0) from = flat.indexOf(' ', from).let { if (it in from until hit) it + 1 else hit }
        val to = (from + EXCERPT_CHARS).coerceAtMost(flat.length)
        val cut = flat.substring(from, to).trim()
        return Excerpt((if (from > 0) "…" else "") + cut + (if (to < flat.length) "…" else ""), atMs)
    }

    /** Where [word] first starts a word of [lower], or null. */
    private fun wordStart(lower: String, word: String): Int? {
        var at = lower.indexOf(word)
        while (at >= 0) {
            if (at == 0 || !lower[at - 1].isLetterOrDigit()) return at
            at = lower.indexOf(word, at + 1)
        }
        return null
    }
}
