package com.cyremex.callvault.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.cyremex.callvault.data.transcripts.PageSearch
import com.cyremex.callvault.data.transcripts.TranscriptRepository
import kotlinx.coroutines.delay

/** Wait this long after the last keystroke before re-scanning. */
private const val SEARCH_DEBOUNCE_MS = 250L

/**
 * Per-recording in-note search.
 *
 * - The query `rememberSaveable`s, so rotation does not throw away what the user typed.
 * - Keying the `rememberSaveable` on [index] scopes the query to that page.
 * - The search is re-run when the query or [version] changes.
 */
@Composable
fun rememberPageSearch(index: TranscriptRepository.PageIndex, version: Any?): PageSearchState {
    val context = LocalContext.current
    val query = rememberSaveable(index) { mutableStateOf("") }

    val excerpts by produceState(emptyMap<String, PageSearch.Excerpt>(), query.value, version) {
        // A blank query clears the results at once, with no delay and no search.
        if (query.value.isBlank()) {
            value = emptyMap()
            return@produceState
        }
        // Each new query or version cancels this coroutine and starts another, so a keystroke
        // within 250 ms of the last one drops the pending search.
        delay(SEARCH_DEBOUNCE_MS)
        // Debounce, then search the page.
        value = TranscriptRepository.searchPage(context, index, query.value)
    }

    return PageSearchState(
        query = query.value,
        onQueryChange = { query.value = it },
        excerpts = excerpts,
    )
}

/**
 * The in-page search of one recording, as [rememberPageSearch] builds it: the [query] typed, the
 * callback that changes it, and the matching [excerpts] by display name (empty for a blank query).
 */
class PageSearchState(
    val query: String,
    val onQueryChange: (String) -> Unit,
    val excerpts: Map<String, PageSearch.Excerpt>,
)
