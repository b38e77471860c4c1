/*
 * Stores two reusable TextButton content lambdas that callers such as SummaryCard pass in as the
 * button's row content. Because they live in an object, each lambda is built once and the same
 * instance is reused on every recomposition.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R

/**
 * Holder for the `TextButton` contents used by [SummaryCard]:
 * a 16dp icon, a 6dp gap and the button label.
 */
internal object ComposableSingletonsSummaryCard {
    /**
     * Refresh icon paired with the summary_card_redo label. The icon has a null
     * contentDescription, so accessibility services read only the label text.
     */
    internal val redoContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(R.string.summary_card_redo))
    }

    /**
     * Close icon paired with the summary_card_stop label. It uses the same icon size and gap as
     * redoContent, so the two buttons look alike.
     */
    internal val stopContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(R.string.summary_card_stop))
    }
}
