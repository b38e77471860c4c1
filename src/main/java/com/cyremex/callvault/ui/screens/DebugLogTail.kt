/*
 * Reads the last 500 lines of the app log through AppLogger.readTail.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.utils.AppLogger

internal suspend fun readDebugLogTail(): String = AppLogger.readTail(500)
