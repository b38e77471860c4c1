/*
 * Builds search entries for language options and filters them by a query. Terms and query share
 * one normalize step, so matching ignores case, accents and outer spaces.
 */
package com.cyremex.callvault.ui.common

import com.cyremex.callvault.transcription.LanguageNames
import java.text.Normalizer

object LanguageSearch {

    fun itemsFor(options: List<Pair<String, String>>): List<LanguageSearchItem> =
        options.map { (key, label) ->
            val raw = if (key == "auto") {
                listOf(label)
            } else {
                listOfNotNull(
                    label,
                    LanguageNames.englishNameOf(key),
                    LanguageNames.endonymOf(key),
                    key
                )
            }
            LanguageSearchItem(
                key = key,
                label = label,
                searchTerms = raw.map(::normalize)
                    .filter { it.isNotEmpty() }
                    .distinct()
            )
        }

    fun filter(items: List<LanguageSearchItem>, query: String): List<LanguageSearchItem> {
        val normalizedQuery = normalize(query)
        // A query that is blank after normalizing returns every item unchanged.
        if (normalizedQuery.isEmpty()) return items
        return items.filter { item -> item.searchTerms.any { term -> term.contains(normalizedQuery) } }
    }

    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(COMBINING_MARKS, "")
            .lowercase()
            .trim()

    private val COMBINING_MARKS = Regex("\\p{Mn}+")
}
