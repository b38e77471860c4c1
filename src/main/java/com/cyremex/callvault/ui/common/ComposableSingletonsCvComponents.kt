package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Empty bodies: passing one fills a slot with nothing without allocating a fresh lambda.
 */
internal val emptyRowScopeLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -550897405,
    tracked = false,
) @Composable { _: RowScope -> }

internal val emptyContentLambdaA = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -370760160,
    tracked = false,
) @Composable {}

/**
 * Same empty body as the instance above, kept apart only by its key.
 */
internal val emptyContentLambdaB = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -1055300544,
    tracked = false,
) @Composable {}

internal val backIconLambda = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 214791611,
    tracked = false,
) @Composable {
    // Unlike the search and delete icons, this one is announced to screen readers. Its tint
    // follows the theme's onBackground colour.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(id = R.string.general_back),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}
