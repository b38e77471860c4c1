package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import com.cyremex.callvault.data.recordings.DriveCatalogRepair

/** List pass: forget deleted-in-Drive recordings when the repair considers it due, with its default
 *  interval. Returns the number forgotten. */
internal suspend fun forgetDeletedIfDue(appContext: Context): Int = DriveCatalogRepair.forgetDeletedIfDue(appContext)
