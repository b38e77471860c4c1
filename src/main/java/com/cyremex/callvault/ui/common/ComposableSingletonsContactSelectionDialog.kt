package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * The hint and icon lambdas take no RowScope, unlike the button labels in this file.
 */
internal val searchHintTextLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -2022718818,
    tracked = false,
) @Composable {
    Text(text = stringResource(id = R.string.contact_search_hint))
}

internal val searchIconLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 1207281247,
    tracked = false,
) @Composable {
    // A null description keeps screen readers from announcing the search icon.
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
}

/**
 * Same text as the confirm dialog's cancel label, but a separate instance with its own key.
 */
internal val cancelTextLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 638265682,
    tracked = false,
) @Composable { _: RowScope ->
    Text(text = stringResource(R.string.general_cancel))
}

internal val okTextLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -584931585,
    tracked = false,
) @Composable { _: RowScope ->
    Text(text = stringResource(R.string.general_ok))
}
