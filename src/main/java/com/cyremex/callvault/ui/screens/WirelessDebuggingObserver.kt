package com.cyremex.callvault.ui.screens

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.cyremex.callvault.integrations.adb.AdbShell

// Settings → Wireless debugging: re-reads whether wireless debugging is enabled each
//  time the observed setting changes — the on/off analogue of UsbDebuggingObserver.
internal class WirelessDebuggingObserver(
    private val context: Context,
    private val on: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // Always overwrites the state: unlike the USB observer, there is no unknown case that
        // keeps the last value.
        on.value = AdbShell.isWirelessDebuggingEnabled(context)
    }
}
