/*
 * Draws a settings-style row with a label, an optional description and a trailing switch, where
 * tapping anywhere on the row flips the value. The row's toggleable modifier handles clicks and
 * reports the new value through onCheckedChange, while the Switch only shows the state. The caller
 * owns the checked state and must pass the new value back in for the row to change.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import com.cyremex.callvault.ui.theme.CallVaultTheme

/**
 * When enabled is false, toggleable ignores taps and both texts drop to 38% opacity; for example,
 * onSurface is drawn at alpha 0.38 instead of 1.
 */
@Composable
fun ToggleListItem(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    enabled: Boolean = true
) {
    // Dim colors to show disabled state
    val contentColor = if (enabled) 1f else 0.38f
    // A null description gives a null supportingContent, so ListItem lays out without a second
    // line; the transparent container shows the parent's background.
    ListItem(
        modifier = modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = onCheckedChange
        ),
        headlineContent = {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = contentColor)
            )
        },
        supportingContent = description?.let {
            { Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = contentColor)
            ) }
        },
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = null, // handled by the row's toggleable modifier
                modifier = Modifier.minimumInteractiveComponentSize(),
                enabled = enabled
            )
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/**
 * Shows one enabled, checked row with sample texts for the layout preview.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewToggleListItem() {
    CallVaultTheme(false) {
        ToggleListItem(
            label = "A group",
            description = "This is a description for a label",
            checked = true,
            onCheckedChange = {},
            enabled = true
        )
    }
}
