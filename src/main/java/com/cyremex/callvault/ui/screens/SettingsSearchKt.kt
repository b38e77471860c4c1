@file:JvmName("SettingsSearchKt")

package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * The ids of the search-index rows that survived the current search for this composition, or `null`
 * when no search is active.
 */
val LocalSettingsSearchRows = compositionLocalOf<Set<String>?> { null }

/** True only while a Settings search is active. */
@Composable
fun isSettingsSearchActive(): Boolean = LocalSettingsSearchRows.current != null

/**
 * Composes [content] only if [name], or one of the ids in [unfolds], is among the matched rows
 * of the active search, or if no search is active.
 */
@Composable
fun SearchFiltered(name: String, unfolds: Set<String> = emptySet(), content: @Composable () -> Unit) {
    // A null match set means no search is active, so the content always composes.
    if (SettingsSearch.isShown(LocalSettingsSearchRows.current, name, unfolds)) content()
}

/** The [SettingsSearchIndex] texts resolved for the app's current locale, recomputed only when the
 * locale changes. */
@Composable
fun rememberSettingsSearchTexts(): Map<String, String> {
    val context = LocalContext.current
    // Only the primary locale is used as the key.
    val locale = LocalConfiguration.current.locales[0]
    // The cache is keyed on the locale alone. Other configuration changes reuse the texts built
    // with the first context.
    return remember(locale) { SettingsSearch.textsFor(context) }
}

/**
 * Publishes [rows] to [content] as the surviving rows of the current search; `null` means no search.
 */
@Composable
fun WithSettingsSearchMatches(rows: Set<String>?, content: @Composable () -> Unit) {
    // A nested provider overrides the rows for its subtree only.
    CompositionLocalProvider(LocalSettingsSearchRows provides rows, content = content)
}
