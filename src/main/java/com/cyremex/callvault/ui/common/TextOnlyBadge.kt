/*
 * Draws a small rounded label with the home row's text-only string, using the surface-variant
 * colour pair so it stands out against the row.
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
fun TextOnlyBadge(modifier: Modifier = Modifier) {
    // Clip comes before background so the fill gets the rounded corners, and padding comes last so
    // the 6dp side and 2dp top and bottom space sits inside the fill.
    Text(
        text = stringResource(id = R.string.home_row_text_only),
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(PaddingValues(horizontal = 6.dp, vertical = 2.dp)),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}
