package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.server.ModeSwitchResult
import com.cyremex.callvault.server.RecorderBackend
import kotlinx.coroutines.CoroutineScope

/** Coroutine block that completes the switch to [target] through the recorder backend. */
private fun permissionsSwitchCompletion(
    context: Context,
    target: PrivilegedMode,
): suspend CoroutineScope.() -> ModeSwitchResult = {
    RecorderBackend.completeSwitch(context, target)
}

/**
 * Switches the privileged mode to [mode] through the recorder backend and returns its verdict for
 * ModeSwitchDialog. Blocking: the permissions screen runs it on the IO dispatcher.
 */
internal fun switchMode(context: Context, mode: PrivilegedMode): ModeSwitchResult =
    RecorderBackend.completeSwitch(context, mode)
