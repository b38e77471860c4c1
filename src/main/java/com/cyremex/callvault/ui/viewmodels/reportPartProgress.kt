package com.cyremex.callvault.ui.viewmodels

// Passes the index of the current part to the progress callback.
private suspend fun reportPartProgress(
    onPartProgress: (Int) -> Unit,
    index: Int
) { onPartProgress.invoke(index) }
