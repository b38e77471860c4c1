package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.integrations.adb.UsbDefaultConfig
import com.cyremex.callvault.integrations.adb.UsbDefaultMode

// Settings: reads the current USB default mode via the ADB shell.
fun readUsbDefaultMode(context: Context): UsbDefaultMode = UsbDefaultConfig.readViaShell(context)
