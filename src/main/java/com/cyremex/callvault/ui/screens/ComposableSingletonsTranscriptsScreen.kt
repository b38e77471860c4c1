/*
 * Holds fixed composable lambdas for the transcripts screen: a tune icon, header-and-hint pairs
 * for the waiting and failed sections of a lazy list, and a primary-colored stop label for a row
 * slot. Every header goes through CvSectionHeader with a string resource. Both hints use the same
 * small, muted body text, indented 4 dp at the start with 2 dp below, so the two sections look the
 * same. None of the lambdas captures state, so one instance is shared by every use.
 */
@file:Suppress(
	"unused",
	"RedundantVisibilityModifier",
	"RedundantUnitReturnType",
	"IMPLICIT_NULLABLE_USAGE_IN_RETURN_TYPE",
	"NAME_SHADOWING",
	"PackageDirectoryMismatch",
	"ObjectPropertyName",
	"RemoveEmptyClassBody",
	"DEPRECATION"
)

package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyremex.callvault.R
import com.cyremex.callvault.ui.common.CvSectionHeader

/**
 * The icon's content description uses the same home_open_settings string as the summaries screen's
 * icon, so accessibility services read both the same way. Strings are looked up when each lambda
 * composes, so after a locale change a recomposition shows the new text. The stop label reads
 * transcribing_sheet_stop, which is not the string the summary card's stop label uses.
 */
internal object ComposableSingletonsTranscriptsScreen {
	// TranscriptsScreen.kt:207
	internal val tuneIcon : @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Tune,
			contentDescription = stringResource(R.string.home_open_settings),
			tint = MaterialTheme.colorScheme.onSurfaceVariant
		)
	}

	// TranscriptsScreen.kt:341
	internal val failedHeader : @Composable LazyItemScope.() -> Unit = {
		CvSectionHeader(
			stringResource(R.string.transcripts_failed_header)
		)
	}

	// TranscriptsScreen.kt:343
	internal val failedHint : @Composable LazyItemScope.() -> Unit = {
		Text(
			text = stringResource(R.string.transcripts_failed_hint),
			modifier = Modifier.padding(
				start = 4.dp,
				top = 0.dp,
				end = 0.dp, 
				bottom = 2.dp
			),
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			style = MaterialTheme.typography.bodySmall
		)
	}

	// TranscriptsScreen.kt:628
	internal val stopText : @Composable RowScope.() -> Unit = {
		Text(
			text = stringResource(R.string.transcribing_sheet_stop),
			color = MaterialTheme.colorScheme.primary
		)
	}

	// TranscriptsScreen.kt:298
	internal val waitingHeader : @Composable LazyItemScope.() -> Unit = {
		CvSectionHeader(
			stringResource(R.string.transcripts_waiting_header)
		)
	}

	// TranscriptsScreen.kt:300
	internal val waitingHint : @Composable LazyItemScope.() -> Unit = {
		Text(
			text = stringResource(R.string.transcripts_waiting_hint),
			modifier = Modifier.padding(
				start = 4.dp,
				top = 0.dp,
				end = 0.dp, 
				bottom = 2.dp
			),
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			style = MaterialTheme.typography.bodySmall
		)
	}
}
