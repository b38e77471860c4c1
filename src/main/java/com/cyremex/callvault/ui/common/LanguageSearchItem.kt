/*
 * Pairs a language key and its label with the terms that a search matches against.
 */
package com.cyremex.callvault.ui.common

data class LanguageSearchItem(
    val key: String,
    val label: String,
    val searchTerms: List<String>
)
