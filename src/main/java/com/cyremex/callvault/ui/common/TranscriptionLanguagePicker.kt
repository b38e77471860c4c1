/*
 * Shows the chosen transcription language in a read-only field and opens a menu of all offered
 * languages with a search field at its top. The keys are AUTO followed by
 * TranscriptionLanguageChoice.SUPPORTED, each paired with its label string. LanguageSearch builds
 * search items from those pairs and filters them by the typed query. The query only matters while
 * the menu is open: dismissing or choosing clears it, so the next opening starts from the full
 * list.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.transcription.TranscriptionLanguageChoice

/**
 * Dropdown of the transcription languages, "Detect automatically" first. The menu starts with a
 * search line that matches each language by its name here, its English name, its own name and
 * its code (see [LanguageSearch]). [selectedKey] is a language code or
 * [TranscriptionLanguageChoice.AUTO]; picking one hands its key to [onSelect].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscriptionLanguagePicker(
    label: String,
    selectedKey: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // AUTO goes first, so the menu leads with it and labels.first() below is its label.
    val keys = listOf(TranscriptionLanguageChoice.AUTO) + TranscriptionLanguageChoice.SUPPORTED
    // AUTO is turned into null before the lookup, since languageOf reads null as automatic
    // detection; a key that languageOf does not know also gets that label.
    val labels = keys.map { key ->
        key to stringResource(
            TranscriptionLabels.languageOf(key.takeUnless { it == TranscriptionLanguageChoice.AUTO }),
        )
    }
    // Keyed on labels, which compares by content, so the items are rebuilt only when the label
    // strings change, such as after a locale change, not on every recomposition.
    val items = remember(labels) { LanguageSearch.itemsFor(labels) }
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val shown = remember(items, query) { LanguageSearch.filter(items, query) }
    // A key that is not offered, for example a stored code missing from SUPPORTED, shows the AUTO
    // label instead of failing.
    val selectedLabel = labels.firstOrNull { it.first == selectedKey }?.second ?: labels.first().second

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier,
    ) {
        // The field is read-only because typing happens in the search field inside the menu; this
        // field only anchors the menu and shows the current choice.
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
                query = ""
            },
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                placeholder = { Text(stringResource(R.string.language_search_placeholder)) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = if (query.isNotEmpty()) {
                    {
                        // Clearing the query brings back the whole list, because shown is
                        // recomputed from items and the new query.
                        IconButton(onClick = { query = "" }) {
                            Icon(Icons.Filled.Clear, contentDescription = stringResource(R.string.language_search_clear))
                        }
                    }
                } else {
                    null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
            // When nothing matches, only this note shows, because the loop below then adds no
            // rows.
            if (shown.isEmpty()) {
                Text(
                    text = stringResource(R.string.language_search_no_match),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each choice closes the menu and clears the query before it reports the key, so
            // reopening starts unfiltered.
            shown.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.label) },
                    onClick = {
                        expanded = false
                        query = ""
                        onSelect(item.key)
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}
