/*
 * Shows a dialog that holds two pieces of state: the checked numbers and the search query. The
 * query filters contacts into the shown list, and select all, the rows and OK all read or change
 * the checked set. Checks are kept by number, so numbers hidden by a search stay checked, and
 * items that share a number toggle together. OK returns the set as it stands, including stored
 * numbers that are not among contacts.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R

/**
 * Multi-select list of [contacts], searchable by name or number, starting from
 * [selectedNumbers]. OK hands the checked numbers to [onConfirm]; Cancel, back and an outside tap
 * call [onDismiss] and keep nothing.
 */
@Composable
fun ContactSelectionDialog(
    title: String,
    contacts: List<ContactItem>,
    selectedNumbers: Set<String>,
    onConfirm: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the incoming selection, so a new picker session starts from what is stored.
    var checked by remember(selectedNumbers) { mutableStateOf(selectedNumbers) }
    // rememberSaveable lets the query survive saved-state restoration. The checked set uses plain
    // remember, so in that case it goes back to selectedNumbers.
    var query by rememberSaveable { mutableStateOf("") }
    // Recomputed only when contacts or the query change, not on every check.
    val shown = remember(contacts, query) {
        // The query is trimmed, so a query of only spaces shows every contact.
        val q = query.trim()
        // The name match ignores case, while the number match is a plain substring. For example,
        // "555" matches "+1 555 0100", but "5550100" does not.
        if (q.isEmpty()) contacts
        else contacts.filter { it.name.contains(q, ignoreCase = true) || it.number.contains(q) }
    }
    // Select all works on the contacts shown, so a search narrows what it selects.
    val allShownChecked = shown.isNotEmpty() && shown.all { it.number in checked }

    AlertDialog(
        onDismissRequest = onDismiss,
        // Its own width: at the platform's dialog width the window was measured anew on every frame.
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = searchHintTextLambda,
                    leadingIcon = searchIconLambda,
                )
                // If every shown number is checked, the press removes them all; otherwise it adds
                // them all. For example, with A and B shown and only A checked, the press checks
                // both, and a second press clears both. Checked numbers hidden by the search are
                // left alone.
                TextButton(
                    onClick = {
                        val numbers = shown.map { it.number }
                        checked = if (allShownChecked) checked - numbers.toSet() else checked + numbers
                    },
                    enabled = shown.isNotEmpty(),
                    modifier = Modifier.align(Alignment.End),
                ) {
                    // The label follows allShownChecked, so it reads unselect all exactly when the
                    // next press would clear the shown rows.
                    Text(
                        stringResource(
                            if (allShownChecked) R.string.contact_unselect_all else R.string.contact_select_all,
                        ),
                    )
                }
                // Capped at 360dp, so a long contact list scrolls inside the dialog instead of
                // stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // No item key is given, so rows are tracked by position. Two items with the
                    // same number show the same check state.
                    items(shown) { contact ->
                        val isChecked = contact.number in checked
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = isChecked,
                                    role = Role.Checkbox,
                                    onValueChange = { on ->
                                        checked = if (on) checked + contact.number else checked - contact.number
                                    },
                                )
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The row handles the toggle, so the box itself takes no clicks.
                            Checkbox(checked = isChecked, onCheckedChange = null)
                            Spacer(Modifier.width(12.dp))
                            Column {
                                Text(contact.name, style = MaterialTheme.typography.bodyLarge)
                                // The number goes under the name in a smaller, muted style, and it
                                // is the value the checkbox toggles.
                                Text(
                                    contact.number,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(checked) }, content = okTextLambda)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = cancelTextLambda)
        },
    )
}
