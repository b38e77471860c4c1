/*
 * Holds one fixed button label lambda that reads its text from a string resource and fits a
 * button's RowScope content slot.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyremex.callvault.R

internal val openDevOptionsLambda: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(id = R.string.oem_gate_open_dev_options)) }
