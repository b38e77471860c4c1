package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.StorageTarget

/** When uploads are turned off (local storage), the Drive folder and upload schedule rows hide. */
object SaveAndSyncRows {

    fun uploads(target: StorageTarget): Boolean = target != StorageTarget.LOCAL

    fun visibleRows(target: StorageTarget): List<SaveAndSyncRow> = buildList {
        // Rows keep their enum declaration order; only DRIVE_FOLDER and UPLOAD_SCHEDULE drop out
        // when the target is LOCAL.
        SaveAndSyncRow.entries.forEach { row ->
            val visible = when (row) {
                SaveAndSyncRow.DRIVE_FOLDER,
                SaveAndSyncRow.UPLOAD_SCHEDULE -> uploads(target)
                else -> true
            }
            if (visible) add(row)
        }
    }
}
