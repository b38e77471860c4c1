package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * One-line search field over a list: a magnifier, the [hint] while empty, and a clear button
 * once something is typed. Every edit, clearing included, goes to [onQueryChange].
 */
@Composable
fun SearchLine(
    query: String,
    onQueryChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        shape = CircleShape,
        placeholder = { Text(hint) },
        leadingIcon = ComposableSingletonsSearchLine.searchIcon,
        trailingIcon = if (query.isNotEmpty()) {
            {
                IconButton(
                    onClick = { onQueryChange("") },
                    content = ComposableSingletonsSearchLine.clearIcon,
                )
            }
        } else {
            null
        },
    )
}
