/*
 * Holds fixed composable lambdas for a mobile-data download dialog: an icon, a title, and two
 * button labels. As top-level values, each is created once and reused wherever it is passed as
 * slot content.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyremex.callvault.R

internal val signalIconLambda =
    @Composable {
      // A null contentDescription leaves the icon out of accessibility announcements, and its tint
      // reads the theme's primary color when composed.
      Icon(imageVector = Icons.Filled.SignalCellularAlt, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

internal val titleLambda =
    @Composable { Text(text = stringResource(id = R.string.mobile_data_download_title)) }

/**
 * The RowScope receiver lets this fit a button's content slot, which lays its content out in a
 * row.
 */
internal val waitButtonLambda: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(id = R.string.mobile_data_download_wait)) }

internal val nowButtonLambda: @Composable RowScope.() -> Unit =
    {
      Text(text = stringResource(id = R.string.mobile_data_download_now), color = MaterialTheme.colorScheme.primary)
    }
