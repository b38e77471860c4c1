/*
 * Shows whether the default USB mode is CHARGING and offers a row to set it, alongside a battery
 * checklist card. The mode starts from the cached value and is then replaced by a shell read on
 * the IO dispatcher. Tapping the row sets an in-progress flag, runs the shell write on IO,
 * re-reads the cached mode and clears the flag.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyremex.callvault.R
import com.cyremex.callvault.integrations.adb.UsbDefaultConfig
import com.cyremex.callvault.integrations.adb.UsbDefaultMode
import com.cyremex.callvault.ui.common.CvCard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReliabilityStep() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The cached value gives the first frame a mode without waiting for the shell.
    var usbMode by remember { mutableStateOf(UsbDefaultConfig.cached(context)) }
    var usbApplying by remember { mutableStateOf(false) }
    // Refresh the cached mode with the value read from the shell
    LaunchedEffect(Unit) {
        val fresh = withContext(Dispatchers.IO) { UsbDefaultConfig.readViaShell(context) }
        // A null shell result keeps the cached mode instead of clearing it.
        if (fresh != null) {
            usbMode = fresh
        }
    }
    val usbChargingSet = usbMode == UsbDefaultMode.CHARGING

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CvCard {
            // While applying or once charging is set, the row is disabled and its click handler is
            // null, so a second write cannot start.
            val canApply = !usbChargingSet && !usbApplying
            NavigationRow(
                icon = Icons.Filled.Usb,
                title = stringResource(R.string.wizard_reliability_usb_title),
                subtitle = when {
                    usbChargingSet -> stringResource(R.string.wizard_reliability_usb_done)
                    usbApplying -> stringResource(R.string.settings_usb_default_applying)
                    else -> stringResource(R.string.wizard_reliability_usb_button)
                },
                onClick = if (canApply) {
                    {
                        // Set before launching so the next recomposition disables the row at once.
                        usbApplying = true
                        scope.launch {
                            withContext(Dispatchers.IO) { UsbDefaultConfig.setViaShell(context, UsbDefaultMode.CHARGING) }
                            // The row follows what cached() returns after the write, not the
                            // requested mode, so it stays tappable unless that value is CHARGING.
                            usbMode = UsbDefaultConfig.cached(context)
                            usbApplying = false
                        }
                    }
                } else {
                    null
                },
                enabled = canApply,
                infoText = stringResource(R.string.wizard_reliability_usb_desc),
            )
        }
        CvCard { BatteryChecklistCard(showAutoStart = true) }
    }
}
