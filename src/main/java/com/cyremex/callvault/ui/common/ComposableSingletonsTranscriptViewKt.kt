/*
 * Keeps fixed Compose content (string-resource labels and Material icons) as stored lambdas, so
 * callers pass the same instance on every recomposition instead of building a new one. Lambdas
 * with a RowScope receiver fit slots that lay content out in a row, such as Material3 button
 * content, while plain ones fit slots with no receiver. The annotation silences the IDE naming
 * inspection for these object properties.
 */
@file:Suppress("ObjectPropertyName")

package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyremex.callvault.R

// Composable lambdas from TranscriptView.kt that capture nothing and are shared as singletons.
object ComposableSingletonsTranscriptView {
  /**
   * stringResource is resolved during composition, not when the lambda is created, so the label
   * still follows the current locale and configuration.
   */
  internal val shareText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_share))
  }

  internal val shareAsText: @Composable () -> Unit = {
    Text(stringResource(R.string.transcript_share_text))
  }

  internal val swapNamesText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_speakers_swap_names))
  }

  internal val deleteTranscriptText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_delete))
  }

  internal val closeText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.general_close))
  }

  /**
   * A null contentDescription makes accessibility services treat this icon as decorative; the same
   * holds for autoAwesomeIcon and refreshIcon.
   */
  internal val notesIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Notes, contentDescription = null)
  }

  internal val noteTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.playback_note_title))
  }

  internal val noteHint: @Composable () -> Unit = {
    Text(stringResource(R.string.transcript_note_hint))
  }

  internal val swapSpeakersText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_speakers_swap))
  }

  internal val namesCorrectText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_speakers_correct))
  }

  /**
   * This is the only icon here with a content description, so screen readers announce the menu
   * label for it.
   */
  internal val moreVertIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription =
        stringResource(R.string.home_row_menu))
  }

  internal val summariseText: @Composable () -> Unit = {
    Text(stringResource(R.string.summary_card_create))
  }

  internal val autoAwesomeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.AutoAwesome, contentDescription = null)
  }

  internal val retranscribeText: @Composable () -> Unit = {
    Text(stringResource(R.string.transcript_retranscribe))
  }

  internal val refreshIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
  }

  internal val stopText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.summary_card_stop))
  }
}
