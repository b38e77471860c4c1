package com.cyremex.callvault.ui.screens

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.ModeCapability
import com.cyremex.callvault.data.PrivilegedMode

/**
 * Whether [capability] is available in the active privileged mode on this device. Falls back
 * to the saved preference when no mode is provided through [LocalPrivilegedMode].
 */
@Composable
fun capabilityAvailable(capability: ModeCapability): Boolean {
    val ctx = LocalContext.current
    // A mode provided through the tree wins; the saved preference is read only when none is
    // provided.
    val mode = LocalPrivilegedMode.current
        ?: AppPreferences(ctx).getPrivilegedMode()
    return capability.isAvailable(mode, Build.VERSION.SDK_INT)
}

/**
 * The active [PrivilegedMode] provided to the settings tree. Defaults to `null`; see
 * [capabilityAvailable] for how the gates use it.
 */
val LocalPrivilegedMode: ProvidableCompositionLocal<PrivilegedMode?> = compositionLocalOf<PrivilegedMode?> { null }

/**
 * Null when the capability is usable; otherwise the message to show, with the Android-version
 * reason checked before the mode reason.
 */
@Composable
fun unavailableReason(capability: ModeCapability): String? = when {
    capabilityAvailable(capability) -> null
    // So an old Android release is reported even if the mode would also block the capability; a
    // null release prints as empty.
    !capability.isAvailableOn(Build.VERSION.SDK_INT) ->
        stringResource(R.string.settings_needs_newer_android, capability.minAndroidRelease, Build.VERSION.RELEASE ?: "")
    else -> stringResource(R.string.settings_unavailable_in_shizuku)
}

/**
 * The provided privileged mode, or the saved preference when none is provided
 * (see [LocalPrivilegedMode]).
 */
@Composable
fun currentPrivilegedMode(): PrivilegedMode =
    LocalPrivilegedMode.current ?: run {
        val ctx = LocalContext.current
        AppPreferences(ctx).getPrivilegedMode()
    }
