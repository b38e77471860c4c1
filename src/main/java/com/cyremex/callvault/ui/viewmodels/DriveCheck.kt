package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import com.cyremex.callvault.data.recordings.DriveCatalogRepair

/**
 * Forget deleted-in-Drive recordings. Returns the number forgotten, or a failed [Result] when the
 * repair throws. Run on pull-to-refresh.
 */
internal suspend fun driveCheck(appContext: Context): Result<Int> = runCatching {
    // Any exception from the repair becomes a failed Result instead of propagating to the refresh.
    DriveCatalogRepair.forgetDeleted(appContext)
}
