package com.cyremex.callvault.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyremex.callvault.integrations.adb.TransportTimeline
import com.cyremex.callvault.integrations.adb.UsbDefaultConfig
import com.cyremex.callvault.integrations.adb.UsbDefaultMode
import com.cyremex.callvault.integrations.adb.UsbSetResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Settings: writes a selected USB behavior via ADB shell and reflects the result in
//  the caller's state cells.
suspend fun applyUsbDefault(
    context: Context,
    target: UsbDefaultMode,
    refusedWhileRecording: MutableState<Boolean>,
    mode: MutableState<UsbDefaultMode>,
    applying: MutableState<Boolean>,
) {
    // The shell write and its timeline log both run on the IO dispatcher, and the state updates
    // below run back on the caller's context.
    val result = withContext(Dispatchers.IO) {
        UsbDefaultConfig.setViaShell(context, target).also { TransportTimeline.event(context, "default USB mode $target from settings: $it") }
    }
    // This is assigned on every call, so an earlier refusal clears once a later attempt returns
    // anything other than BUSY_RECORDING.
    refusedWhileRecording.value = result == UsbSetResult.BUSY_RECORDING
    // Only APPLIED moves the selected mode; any other result keeps the previous mode shown.
    if (result == UsbSetResult.APPLIED) mode.value = target
    // Cleared last whatever the outcome, so the busy flag drops only after the other cells show
    // the result.
    applying.value = false
}
