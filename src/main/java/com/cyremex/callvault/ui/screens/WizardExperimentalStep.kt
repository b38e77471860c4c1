/*
 * Shows the wizard's experimental step as one card holding the ringtone body, inside a column
 * whose children are spaced 12 dp apart.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.ui.common.CvCard

@Composable
internal fun ExperimentalStep() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CvCard {
            ExperimentalRingtoneBody()
        }
    }
}
