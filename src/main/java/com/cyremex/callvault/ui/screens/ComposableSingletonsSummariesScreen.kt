/*
 * Holds fixed composable lambdas that the summaries screen hands to its slots: a header and a hint
 * for the failed section of a lazy list, a stop label for a row slot, and a tune icon whose
 * description names opening settings. None of the lambdas captures any state, so one shared
 * instance in the object serves every call site. Each lambda reads its text and colors from
 * resources and the current MaterialTheme only when it is invoked.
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
 * The receiver types set where each lambda fits: LazyItemScope ones only as lazy list item
 * content, the RowScope one as row-slot content, and the receiverless icon in any plain composable
 * slot. The hint is small, muted text with 4 dp of start padding and 2 dp below, so it sits
 * indented just under the header.
 */
internal object ComposableSingletonsSummariesScreen {
	// SummariesScreen.kt:232
	internal val failedHeader : @Composable LazyItemScope.() -> Unit = {
		CvSectionHeader(
			stringResource(R.string.summaries_failed_header)
		)
	}

	// SummariesScreen.kt:234
	internal val failedHint : @Composable LazyItemScope.() -> Unit = {
		Text(
			text = stringResource(R.string.summaries_failed_hint),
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

	// SummariesScreen.kt:390
	internal val stopText : @Composable RowScope.() -> Unit = {
		Text(
			text = stringResource(R.string.summary_card_stop),
			color = MaterialTheme.colorScheme.primary
		)
	}

	// SummariesScreen.kt:144
	internal val tuneIcon : @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Tune,
			contentDescription = stringResource(R.string.home_open_settings),
			tint = MaterialTheme.colorScheme.onSurfaceVariant
		)
	}
}
