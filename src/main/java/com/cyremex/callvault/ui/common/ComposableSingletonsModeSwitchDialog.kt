/*
 * Holds two fixed composable lambdas for a mode-switch dialog: a 24 dp progress spinner and an OK
 * button label.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyremex.callvault.R

internal val progressLambda =
    @Composable { CircularProgressIndicator(modifier = Modifier.size(24.dp)) }

internal val okButtonLambda: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(id = R.string.general_ok)) }
