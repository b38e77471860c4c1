package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/** Return to the top of the call list. */
internal suspend fun scrollListToTop(listState: LazyListState) {
    // Suspends until the animated scroll finishes or the calling coroutine is cancelled.
    listState.animateScrollToItem(0)
}
