package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OptionItem

/**
 * Wizard step for where recordings go: the storage target, the recordings folder and, while the
 * target uses Drive ([driveEnabled]), the Drive folder. A null folder name means none is chosen
 * yet; the row then asks for one. The pickers themselves belong to the caller.
 */
@Composable
internal fun StorageStep(
    target: StorageTarget,
    recordingsFolderName: String?,
    driveFolderName: String?,
    driveEnabled: Boolean,
    onTargetChange: (StorageTarget) -> Unit,
    onPickRecordingsFolder: () -> Unit,
    onPickDriveFolder: () -> Unit,
) {
    // Each target carries its one-line description, shown under it in the menu.
    val options = StorageTarget.entries.map {
        when (it) {
            StorageTarget.LOCAL -> OptionItem(it.key, stringResource(R.string.storage_target_local), stringResource(R.string.wizard_ui_storage_local_desc))
            StorageTarget.DRIVE -> OptionItem(it.key, stringResource(R.string.storage_target_drive), stringResource(R.string.wizard_ui_storage_drive_desc))
            StorageTarget.BOTH -> OptionItem(it.key, stringResource(R.string.storage_target_both), stringResource(R.string.wizard_ui_storage_both_desc))
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            DropdownRow {
                M3DropdownField(
                    label = stringResource(R.string.settings_storage_target_label),
                    selected = options.firstOrNull { it.key == target.key } ?: options.first(),
                    options = options,
                    onSelect = { onTargetChange(StorageTarget.fromKey(it.key)) },
                )
            }
        }
        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            NavigationRow(
                icon = Icons.Filled.Folder,
                title = stringResource(R.string.settings_recording_folder_label),
                subtitle = recordingsFolderName ?: stringResource(R.string.wizard_ui_folder_choose),
                onClick = onPickRecordingsFolder,
                infoText = stringResource(R.string.permission_storage_description),
            )
            // The Drive folder is asked for only while the target copies to Drive.
            if (driveEnabled) {
                NavigationRow(
                    icon = Icons.Filled.Cloud,
                    title = stringResource(R.string.settings_drive_folder_label),
                    subtitle = driveFolderName ?: stringResource(R.string.wizard_ui_folder_choose),
                    onClick = onPickDriveFolder,
                    infoText = stringResource(R.string.settings_drive_folder_desc),
                )
            }
        }
    }
}
