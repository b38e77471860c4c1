/*
 * Draws a small rounded pill holding the imported label, in the theme's primary container colors.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R

@Composable
fun ImportedBadge(modifier: Modifier = Modifier) {
    // Modifier order matters here: clip comes before background so the fill gets rounded corners,
    // and padding comes after it so the fill extends around the text instead of stopping at its
    // edge.
    Text(
        text = stringResource(R.string.home_row_imported),
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(PaddingValues(horizontal = 6.dp, vertical = 2.dp)),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelSmall
    )
}
