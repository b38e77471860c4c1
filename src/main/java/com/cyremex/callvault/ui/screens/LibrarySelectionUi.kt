package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Bundle of selection state + actions threaded from the screen down to each section.
 */
data class LibrarySelectionUi(
    val selected: Set<String>,
    val onToggle: (String) -> Unit,
    val onClear: () -> Unit,
    val onShare: () -> Unit,
    val onDelete: () -> Unit,
    /** Selects every recording; [allSelected] is true when every one is already selected. */
    val onSelectAll: () -> Unit = {},
    val allSelected: Boolean = false,
    val active: Boolean = false,
    /** Transcribe-again-now for the selection, or null to hide the action. */
    val onTranscribeAgain: (() -> Unit)? = null,
) {
    // True only for a partial selection: at least one recording selected but not all. An empty
    // selection gives false.
    val someSelected: Boolean get() = selected.isNotEmpty() && !allSelected

    companion object {
        /**
         * Empty selection, no-op actions, inactive and no transcribe action; used where selection
         * isn't offered.
         */
        val NONE = LibrarySelectionUi(emptySet(), {}, {}, {}, {})
    }
}

/**
 * Trailing actions for the contextual top bar: share, transcribe again (when available)
 * and delete, enabled only while something is selected.
 */
@Composable
fun LibrarySelectionActions(selection: LibrarySelectionUi) {
    // One flag gates every action, so the buttons stay visible but disabled while nothing is
    // selected.
    val hasSelection = selection.selected.isNotEmpty()
    Row {
        IconButton(onClick = selection.onShare, enabled = hasSelection) {
            Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.library_share_selected))
        }
        // The transcribe button is only composed when a callback is supplied.
        selection.onTranscribeAgain?.let { onTranscribeAgain ->
            IconButton(onClick = onTranscribeAgain, enabled = hasSelection) {
                Icon(Icons.Filled.AutoAwesome, contentDescription = stringResource(R.string.library_transcribe_again))
            }
        }
        IconButton(onClick = selection.onDelete, enabled = hasSelection) {
            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.library_delete_selected))
        }
    }
}
