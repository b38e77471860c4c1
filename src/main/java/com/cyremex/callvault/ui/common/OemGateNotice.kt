package com.cyremex.callvault.ui.common

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.ShellGrantGate
import com.cyremex.callvault.ui.theme.LocalCvBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The vendor setting that blocks the shell grant on this phone, when [ShellGrantGate] advises
 * one: what to turn on, and a button to developer options. Shows nothing otherwise, so callers
 * place it unconditionally. The gate is read off the main thread each time the notice enters the
 * composition.
 */
@Composable
fun OemGateNotice(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val gate by produceState<ShellGrantGate.OemGate?>(null, context) {
        value = withContext(Dispatchers.IO) {
            if (ShellGrantGate.shouldAdvise(
                    AdbShell.shellGrantState(context),
                    AdbShell.hasWriteSecureSettings(context),
                )
            ) {
                AdbShell.oemGate(context)
            } else {
                null
            }
        }
    }
    val shown = gate ?: return
    val warning = LocalCvBrand.current.warning
    CvCard(
        modifier = modifier,
        containerColor = warning.copy(alpha = 0.10f),
        contentPadding = PaddingValues(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = stringResource(R.string.oem_gate_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = warning,
            )
            Text(
                text = stringResource(
                    when (shown) {
                        ShellGrantGate.OemGate.XIAOMI -> R.string.oem_gate_body_xiaomi
                        ShellGrantGate.OemGate.OPPO -> R.string.oem_gate_body_oppo
                        else -> R.string.oem_gate_body_other
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = stringResource(R.string.oem_gate_continue_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FilledTonalButton(
                onClick = {
                    // Some phones hide developer options from other apps; then nothing opens.
                    runCatching {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                },
                content = openDevOptionsLambda,
            )
        }
    }
}
