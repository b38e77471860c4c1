package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.ShellGrantGate

/**
 * OEM restriction to surface for a grant failure: the vendor
 * [ShellGrantGate.OemGate] when [ShellGrantGate.shouldAdvise] says so for the
 * current shell grant state and secure-settings permission, else null.
 */
internal suspend fun grantBlockedBy(context: Context): ShellGrantGate.OemGate? =
    if (ShellGrantGate.shouldAdvise(
            AdbShell.shellGrantState(context),
            AdbShell.hasWriteSecureSettings(context),
        )
    ) {
        // oemGate is consulted only after shouldAdvise passes, so null means no advice for this
        // grant state and permission.
        AdbShell.oemGate(context)
    } else {
        null
    }
