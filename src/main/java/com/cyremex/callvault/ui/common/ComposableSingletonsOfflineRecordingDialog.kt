/*
 * Holds fixed composable lambdas for an offline-recording warning dialog: a title plus continue,
 * OK and cancel button labels, each reading its string resource when composed.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyremex.callvault.R

internal val warningTitleLambda =
    @Composable { Text(text = stringResource(id = R.string.offline_recording_warning_title)) }

internal val continueButtonLambda: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(id = R.string.offline_recording_warning_continue)) }

/**
 * This matches okButtonLambda but needs its own name, because Kotlin rejects two top-level
 * properties with one name in the same package.
 */
internal val offlineOkButtonLambda: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(id = R.string.general_ok)) }

internal val cancelButtonLambda: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(id = R.string.general_cancel)) }
