package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyremex.callvault.data.transcripts.LibraryRowActions
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat

// The per-row "⋮" overflow menu: share, save transcript (with one option per
// [TranscriptFormat] in its format list), transcribe-again, and delete.
//
// The menu renders only the options [menu] allows, so an all-hidden menu
// draws no trigger at all rather than an empty popup.
@Composable
fun LibraryRowMenu(
    menu: LibraryRowActions.Menu,
    formats: List<TranscriptFormat>,
    onShare: () -> Unit,
    onSave: (TranscriptFormat) -> Unit,
    onDelete: () -> Unit,
    // Re-run transcription on demand. Defaults to a no-op so a caller that
    // never wires it still behaves.
    onTranscribeAgain: () -> Unit = {},
) {
    // Returns before any state is remembered, so no trigger is drawn. If the menu later gains
    // options, it starts closed.
    if (menu.isEmpty) return
    var open by remember { mutableStateOf(false) }
    // Whether the format list is showing instead of the top-level items.
    var saveExpanded by remember { mutableStateOf(false) }
    // One shared reset for dismissal and every item that acts. Clearing saveExpanded as well means
    // the next open starts at the top-level items, not the format picker.
    val close = remember {
        {
            open = false
            saveExpanded = false
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        // Opening only sets open, because close() has already cleared saveExpanded.
        IconButton(
            onClick = { open = true },
            modifier = Modifier.size(MENU_BUTTON_SIZE),
        ) { Icon(Icons.Outlined.MoreVert, contentDescription = null) }

        DropdownMenu(
            expanded = open,
            onDismissRequest = close,
        ) {
            // The format picker replaces the top-level items inside the same popup. With an empty
            // formats list, the popup stays open with no items until dismissed.
            if (saveExpanded) {
                // Format picker, opened from "Save transcript".
                for (format in formats) {
                    // close() runs before the callback, so the menu state is already reset when
                    // onSave starts.
                    DropdownMenuItem(
                        text = { Text(format.label) },
                        onClick = {
                            close()
                            onSave(format)
                        },
                    )
                }
            } else {
                if (menu.share) {
                    DropdownMenuItem(
                        text = { Text("Share recording") },
                        leadingIcon = { Icon(Icons.Outlined.Share, contentDescription = null) },
                        onClick = {
                            close()
                            onShare()
                        },
                    )
                }
                if (menu.save) {
                    DropdownMenuItem(
                        text = { Text("Save transcript") },
                        leadingIcon = { Icon(Icons.Outlined.SaveAlt, contentDescription = null) },
                        // Keep the menu open and show the format list in place.
                        onClick = { saveExpanded = true },
                    )
                }
                if (menu.transcribeAgain) {
                    DropdownMenuItem(
                        text = { Text("Transcribe again") },
                        leadingIcon = { Icon(Icons.Outlined.Refresh, contentDescription = null) },
                        onClick = {
                            close()
                            onTranscribeAgain()
                        },
                    )
                }
                // Shown only when the menu offers a delete action.
                if (menu.delete != null) {
                    // Only whether delete is non-null matters here. The click calls onDelete and
                    // never reads menu.delete itself.
                    DropdownMenuItem(
                        text = { Text("Delete recording") },
                        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                        onClick = {
                            close()
                            onDelete()
                        },
                    )
                }
            }
        }
    }
}

private val MENU_BUTTON_SIZE = 40.dp
