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
   * RowScope receiver lets this text go into a row-based content slot, such as a button's content;
   * the lambdas typed () -> Unit fit plain slots instead.
   */
  internal val `lambda$403011821`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_share))
  }

  /**
   * Not a RowScope lambda, so it cannot replace the RowScope share label without changing its
   * type.
   */
  internal val `lambda$_984641659`: @Composable () -> Unit = {
    Text(stringResource(R.string.transcript_share_text))
  }

  internal val `lambda$1950381305`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_speakers_swap_names))
  }

  internal val `lambda$358379559`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_delete))
  }

  internal val `lambda$1888065760`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.general_close))
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it. The
   * same applies to the AutoAwesome and Refresh icons.
   */
  internal val `lambda$1929485286`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Notes, contentDescription = null)
  }

  internal val `lambda$1657048999`: @Composable () -> Unit = {
    Text(stringResource(R.string.playback_note_title))
  }

  internal val `lambda$_1968054495`: @Composable () -> Unit = {
    Text(stringResource(R.string.transcript_note_hint))
  }

  internal val `lambda$1261858942`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_speakers_swap))
  }

  internal val `lambda$_1172810201`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.transcript_speakers_correct))
  }

  /**
   * This is the only icon here with a contentDescription, so screen readers announce it.
   */
  internal val `lambda$1768066`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription =
        stringResource(R.string.home_row_menu))
  }

  internal val `lambda$760401542`: @Composable () -> Unit = {
    Text(stringResource(R.string.summary_card_create))
  }

  internal val `lambda$1860467145`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.AutoAwesome, contentDescription = null)
  }

  internal val `lambda$1996803102`: @Composable () -> Unit = {
    Text(stringResource(R.string.transcript_retranscribe))
  }

  internal val `lambda$_111461855`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
  }

  internal val `lambda$_394866305`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.summary_card_stop))
  }
}
