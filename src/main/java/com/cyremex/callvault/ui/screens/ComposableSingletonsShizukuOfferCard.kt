/*
 * Keeps composable lambdas, built once as object vals, that show a localized action label as Text
 * inside RowScope slots such as button content.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

internal object ComposableSingletonsShizukuOfferCard {
	internal val shizukuUseCallVault: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.permissions_shizuku_use_callvault))
	}

	internal val shizukuUse: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.permissions_shizuku_use))
	}

	/**
	 * Takes its label from the settings string group, unlike the two permissions labels above.
	 */
	internal val shizukuGrant: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.settings_shizuku_grant))
	}

}
