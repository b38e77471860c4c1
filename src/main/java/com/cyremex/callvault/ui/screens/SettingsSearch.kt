package com.cyremex.callvault.ui.screens

import android.content.Context
import android.content.res.Configuration
import java.text.Normalizer
import java.util.Locale

/**
 * The search engine behind the Settings screen's search: it folds texts for matching and selects the
 * rows whose searchable text matches a query. What happens to the rows that don't match is up to the UI.
 */
object SettingsSearch {

    /** Runs of Unicode nonspacing marks, as left behind by NFD decomposition in [normalize]. */
    private val MARKS = Regex("\\p{Mn}+")

    /** NFD + strip combining marks = accent/diacritic folding; then lowercase. */
    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(MARKS, "").lowercase()

    /**
     * The identity of every row whose searchable text contains every space-separated token of
     * [query]. An empty / all-whitespace query returns an empty set.
     *
     * The whole normalised text participates in the match — both the resolved strings and
     * the [SettingsSearchIndex.Entry.words] — so a word matches wherever it appears in a row.
     */
    fun matchingRows(texts: Map<String, String>, query: String): Set<String> {
        // The query is folded the same way as the row texts, so case and accents are ignored on
        // both sides. Blank pieces from repeated spaces are dropped.
        val tokens = normalize(query).split(' ').filter { it.isNotBlank() }
        // With no tokens, `all` would be vacuously true and every row would match.
        if (tokens.isEmpty()) return emptySet()
        return texts
            .filterValues { searchable -> tokens.all { token -> token in searchable } }
            .keys
    }

    /**
     * True when a row should render. While no search is active ([matches] is null) every row
     * renders. While one is, a row survives only if it matched the query or one of its [unfolds] did.
     */
    fun isShown(matches: Set<String>?, name: String, unfolds: Set<String>): Boolean =
        matches == null || name in matches || unfolds.any { it in matches }

    /**
     * The searchable text of every row: each of its strings resolved in the context's locale and
     * once more under a configuration pinned to `Locale.ENGLISH`, followed by the row's words,
     * joined and normalised.
     */
    fun textsFor(context: Context): Map<String, String> {
        // A copy of the configuration gets the English locale, so the original context keeps its
        // own.
        val englishContext = context.createConfigurationContext(
            Configuration(context.resources.configuration).apply { setLocale(Locale.ENGLISH) }
        )
        return SettingsSearchIndex.rows.mapValues { (_, row) ->
            val searchable = buildList {
                for (id in row.strings) {
                    // A missing resource id becomes null and is skipped instead of throwing. Under
                    // an English locale both lookups give the same string, which does not change
                    // the match.
                    listOf(
                        runCatching { context.getString(id) }.getOrNull(), // the context's current locale
                        runCatching { englishContext.getString(id) }.getOrNull(), // English, for an English match from any locale
                    ).filterNotNull().forEach { add(it) }
                }
                // The words are searched alongside the resolved strings.
                addAll(row.words)
            }
            // Tokens contain no space, so this separator keeps a token from matching across the
            // end of one string and the start of the next.
            normalize(searchable.joinToString(" \u0000 "))
        }
    }
}
