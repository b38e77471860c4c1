/*
 * A read-only exposed dropdown. Tapping the field toggles a local expanded flag, and the menu
 * lists each option with its label and optional description. Picking an option closes the menu
 * before calling onSelect. The field keeps no selection of its own and shows selected.label as
 * passed in, so the caller must feed the pick back. When enabled is false the menu stays shut even
 * if the flag was left true.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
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

/**
 * Material 3 exposed dropdown: a read-only field showing [selected]'s label under [label], which
 * opens a menu of [options]. Picking one closes the menu and hands it to [onSelect]; the field
 * itself shows whatever [selected] the caller passes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun M3DropdownField(
    label: String,
    selected: OptionItem,
    options: List<OptionItem>,
    onSelect: (OptionItem) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Not keyed, so the open state survives recomposition; it starts closed.
    var expanded by remember { mutableStateOf(false) }
    // Disabling while open hides the menu at once through expanded && enabled, though the flag
    // itself stays true until the next change.
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        // A disabled field never opens.
        onExpandedChange = { if (enabled) expanded = it },
        modifier = modifier,
    ) {
        // Typing is ignored; the text changes only when the caller passes a new selected.
        OutlinedTextField(
            value = selected.label,
            onValueChange = {},
            readOnly = true,
            enabled = enabled,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded && enabled) },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled)
                .fillMaxWidth(),
        )
        // Dismissing by tapping outside or going back only clears the flag and never calls
        // onSelect.
        ExposedDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
        ) {
            // Options appear in list order; one with enabled false is shown but cannot be picked.
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(option.label)
                            // Without a description the item shows the label line alone.
                            option.description?.let {
                                Text(
                                    text = it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    },
                    enabled = option.enabled,
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}
