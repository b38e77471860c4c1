/*
 * Holds the delete dialog's icon and its two button labels as lambdas built with
 * composableLambdaInstance, each under its own fixed key.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Unlike the two labels below, this body takes no RowScope, so it suits a plain composable slot
 * such as a dialog icon.
 */
internal val deleteIconLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -1509553231,
    tracked = false,
) @Composable {
    // A null contentDescription leaves the icon out of accessibility output.
    Icon(imageVector = Icons.Filled.Delete, contentDescription = null)
}

/**
 * Ignores the RowScope receiver and only shows the delete label.
 */
internal val deleteButtonTextLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 364458027,
    tracked = false,
) @Composable { _: RowScope ->
    Text(text = stringResource(id = R.string.home_delete))
}

/**
 * Shows the same cancel string as the plain cancel lambdas in this package, but as a keyed
 * instance.
 */
internal val cancelButtonTextLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 891852077,
    tracked = false,
) @Composable { _: RowScope ->
    Text(text = stringResource(id = R.string.general_cancel))
}
