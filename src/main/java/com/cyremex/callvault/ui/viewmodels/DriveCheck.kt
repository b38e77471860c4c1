package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import com.cyremex.callvault.data.recordings.DriveCatalogRepair

/**
 * Re-point Drive references into another folder, then forget deleted-in-Drive recordings. Returns
 * the number of catalog entries changed, or a failed [Result] when the repair throws. Run on
 * pull-to-refresh.
 */
internal suspend fun driveCheck(appContext: Context): Result<Int> = runCatching {
    // Any exception from the repair becomes a failed Result instead of propagating to the refresh.
    DriveCatalogRepair.reconcile(appContext) + DriveCatalogRepair.forgetDeleted(appContext)
}
