/*
 * Mirrors the device's USB debugging setting into a Compose state cell. Each change notification
 * triggers a fresh read through AdbShell, and only a definite ON or OFF result overwrites the
 * cell.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.UsbDebuggingState

internal class UsbDebuggingObserver(
    private val context: Context,
    private val enabled: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    /**
     * Runs on the handler passed to the constructor; selfChange is ignored, so every notification
     * causes a re-read.
     */
    override fun onChange(selfChange: Boolean) {
        when (AdbShell.usbDebuggingState(context)) {
            UsbDebuggingState.ON -> enabled.value = true
            UsbDebuggingState.OFF -> enabled.value = false
            // State couldn't be read — keep showing the last known value.
            UsbDebuggingState.UNKNOWN -> Unit
        }
    }
}
