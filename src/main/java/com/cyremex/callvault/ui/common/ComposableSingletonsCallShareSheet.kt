/*
 * Holds one shared composable lambda that draws the share sheet button label as a text built from
 * a string resource.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Built with composableLambdaInstance under a fixed key; the RowScope receiver is ignored, so it
 * fits a button's row content slot.
 */
internal val shareSheetButtonLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 121997947,
    tracked = false,
) @Composable { _: RowScope ->
    Text(text = stringResource(id = R.string.share_sheet_button))
}
