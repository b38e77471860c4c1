/*
 * Shared building blocks for common components: no-op lambdas for optional content slots and a
 * themed back arrow icon.
 */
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
 * Draws nothing; passing it fills a row slot that needs a value while leaving it visually empty.
 */
internal val emptyRowScopeLambda: @Composable RowScope.() -> Unit = { }

/**
 * No-op content for slots that take no receiver.
 */
internal val emptyContentLambdaA: @Composable () -> Unit = {}

/**
 * Same empty body as the instance above, kept apart only by its name.
 */
internal val emptyContentLambdaB: @Composable () -> Unit = {}

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the onBackground tint keeps it
 * readable on the theme background.
 */
internal val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(id = R.string.general_back),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}
