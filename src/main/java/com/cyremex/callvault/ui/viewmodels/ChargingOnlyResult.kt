package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import com.cyremex.callvault.integrations.adb.UsbDefaultConfig
import com.cyremex.callvault.integrations.adb.UsbDefaultMode
import com.cyremex.callvault.integrations.adb.UsbSetResult

/** Set charging-only as the default USB mode via the shell. */
internal suspend fun chargingOnlyResult(appContext: Context): UsbSetResult =
    UsbDefaultConfig.setViaShell(appContext, UsbDefaultMode.CHARGING)
