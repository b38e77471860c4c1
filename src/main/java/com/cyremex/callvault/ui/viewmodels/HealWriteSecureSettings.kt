package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import com.cyremex.callvault.integrations.adb.AdbShell

/** Tries to self-heal the WRITE_SECURE_SETTINGS grant through [AdbShell]. */
internal suspend fun healWriteSecureSettings(appContext: Context): Boolean =
    AdbShell.tryHealWriteSecureSettings(appContext)
