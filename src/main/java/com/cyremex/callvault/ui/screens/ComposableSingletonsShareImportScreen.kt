/*
 * Supplies composable lambdas, held once as object vals, that render the import screen's close
 * label as Text inside RowScope slots such as button content.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

object ComposableSingletonsShareImportScreen {
	internal val importCloseTextButton: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.share_import_close))
	}

	internal val importCloseButton: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.share_import_close))
	}

	/**
	 * Produces the same output as the two lambdas above; only the name differs.
	 */
	internal val importCloseButtonOutlined: @Composable (RowScope.() -> Unit) = {
		Text(text = stringResource(R.string.share_import_close))
	}

}
