package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyremex.callvault.R

/** 0–100. */
private const val PERCENT = 100f
/**
 * The track is the primary colour at 20% opacity, so the unfilled arc stays faint.
 */
private const val TRACK_ALPHA = 0.2f

/** Spinner and ring diameters and the shared stroke width. */
private val SPINNER_SIZE = 20.dp
private val RING_SIZE = 28.dp
private val PROGRESS_STROKE = 2.dp

/** Font size and line height of the centred percentage. */
private val PERCENT_TEXT_SIZE = 9.sp

/**
 * A determinate ring showing work progress 0–100 with the percentage in
 * its centre; falls back to an indeterminate spinner while [percent] is
 * 0 or less.
 */
@Composable
fun WorkProgressRing(percent: Int, modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    val track = primary.copy(alpha = TRACK_ALPHA)

    // Zero or negative means no progress reported yet, so an indeterminate spinner shows instead
    // of an empty ring labelled with 0.
    if (percent <= 0) {
        CircularProgressIndicator(
            modifier = modifier.size(SPINNER_SIZE),
            strokeWidth = PROGRESS_STROKE,
            color = primary,
            trackColor = track,
        )
        return
    }

    // The ring is larger than the spinner, so the centred percentage fits inside it.
    Box(modifier = modifier.size(RING_SIZE), contentAlignment = Alignment.Center) {
        // Maps percent to the 0–1 fraction, e.g. 45 gives 0.45 of a full turn.
        CircularProgressIndicator(
            progress = { percent / PERCENT },
            modifier = Modifier.fillMaxSize(),
            strokeWidth = PROGRESS_STROKE,
            color = primary,
            trackColor = track,
        )
        // Font size equals line height so the label sits tightly inside the ring.
        Text(
            text = stringResource(R.string.transcribing_pill_percent, percent),
            style = MaterialTheme.typography.labelSmall,
            fontSize = PERCENT_TEXT_SIZE,
            lineHeight = PERCENT_TEXT_SIZE,
            maxLines = 1,
            color = primary,
        )
    }
}
