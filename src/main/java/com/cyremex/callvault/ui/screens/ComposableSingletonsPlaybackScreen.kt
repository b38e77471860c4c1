/*
 * Holds fixed icon and text composables for the playback screen as fields of a singleton object.
 * Each lambda is therefore created once, when the object initializes, and the same instance is
 * reused by every caller. Callers pass these values to the slot parameters of Material components.
 * The fields typed with a RowScope receiver fit slots that require that receiver, such as button
 * content. Text is read through stringResource each time a lambda composes, so the current locale
 * applies, and no field holds mutable state.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyremex.callvault.R

/**
 * The suppressed checks cover the names of this object and its fields, which do not follow the
 * function, property and file naming rules.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "Filename")
internal object ComposableSingletonsPlaybackScreen {
    /**
     * JvmField exposes each value as a plain JVM field, so it is read without a getter call.
     */
    @JvmField
    val shareIcon: @Composable () -> Unit =
        @Composable {
            // The content description lets screen readers announce this icon-only share action.
            // The onSurfaceVariant tint keeps it muted beside the error-tinted delete icon.
            Icon(
                Icons.Filled.Share,
                contentDescription = stringResource(R.string.playback_share),
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    @JvmField
    val shareWholeText: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.share_clip_share_whole))
        }

    @JvmField
    val shareMenuIcon: @Composable () -> Unit =
        @Composable {
            // A null description marks the icon as decorative, so accessibility services skip it.
            Icon(Icons.Filled.Share, contentDescription = null)
        }

    @JvmField
    val shareClipMenuText: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.share_clip_menu))
        }

    @JvmField
    val clipIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Filled.ContentCut, contentDescription = null)
        }

    @JvmField
    val deleteIcon: @Composable () -> Unit =
        @Composable {
            // The error tint marks delete as destructive. Its 22dp size matches the share icon, so
            // the two actions line up.
            Icon(
                Icons.Filled.Delete,
                contentDescription = stringResource(R.string.home_delete),
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.error,
            )
        }

    @JvmField
    val skipBackIcon: @Composable () -> Unit =
        @Composable {
            // At 26dp, the skip controls are drawn larger than the 22dp share and delete actions.
            Icon(
                Icons.Filled.Replay10,
                contentDescription = stringResource(R.string.playback_skip_back),
                modifier = Modifier.size(26.dp),
            )
        }

    @JvmField
    val skipForwardIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                Icons.Filled.Forward10,
                contentDescription = stringResource(R.string.playback_skip_forward),
                modifier = Modifier.size(26.dp),
            )
        }

    @JvmField
    val addTagText: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.playback_tags_add))
        }

    @JvmField
    val addTagIcon: @Composable () -> Unit =
        @Composable {
            // At 16dp with no description, this is the smallest icon here and is purely
            // decorative.
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }

    /**
     * This shows the same string as addTagText but is a separate instance, so editing one leaves
     * the other unchanged.
     */
    @JvmField
    val addTagTitle: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.playback_tags_add))
        }

    @JvmField
    val tagNameHint: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.playback_tags_hint))
        }

    /**
     * The RowScope receiver lets this lambda go into slots that demand RowScope content, where a
     * plain () -> Unit would not type-check.
     */
    @JvmField
    val okText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.general_ok))
        }

    @JvmField
    val cancelText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.general_cancel))
        }

    @JvmField
    val manageTagTitle: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.playback_tags_manage_title))
        }

    @JvmField
    val deleteTagEverywhereText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.playback_tags_delete_everywhere))
        }

    @JvmField
    val renameTagText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.playback_tags_rename))
        }

    /**
     * This shows the same text as cancelText but is kept as its own field, so the two can change
     * independently.
     */
    @JvmField
    val manageTagCancelText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.general_cancel))
        }

    @JvmField
    val noteHint: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.playback_note_hint))
        }
}
