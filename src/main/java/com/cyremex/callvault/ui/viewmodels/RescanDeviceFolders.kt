/*
 * Runs the device folder rescan with the application context and returns its result.
 */
package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.recordings.DeviceFolderRescan

internal suspend fun HomeViewModel.rescanDeviceFolders(): DeviceFolderRescan.Result =
    DeviceFolderRescan.run(appContext)
