/*
 * Holds composable lambdas, each built once as a val of this object, that render one localized
 * string from app resources as Text for slots on the clip sharing screen.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

object ComposableSingletonsShareClipScreen {
	/**
	 * Uses a ColumnScope receiver to fit column content slots, styled with the theme's bodyMedium
	 * type.
	 */
	internal val clipUnsupported: @Composable (ColumnScope.() -> Unit) = {
		Text(text = stringResource(R.string.share_clip_unsupported), style = MaterialTheme.typography.bodyMedium)
	}

	/**
	 * maxLines = 1 keeps this label on one line, so longer translations are clipped instead of
	 * wrapping.
	 */
	internal val clipStartHere: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.share_clip_start_here), maxLines = 1)
	}

	internal val clipEndHere: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.share_clip_end_here), maxLines = 1)
	}

	internal val clipShareWithoutTextButton: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.share_clip_share_without_text))
	}

	internal val clipBack: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.share_clip_back))
	}

	/**
	 * Renders the same string as clipShareWithoutTextButton above.
	 */
	internal val clipShareWithoutText: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.share_clip_share_without_text))
	}

}
