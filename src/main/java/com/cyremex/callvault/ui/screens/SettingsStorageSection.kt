// The object SettingsStorageSectionKt (SettingsStorageSectionKt.kt) holds the default file class name.
@file:JvmName("SettingsStorageSectionFile")

package com.cyremex.callvault.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RetentionPeriod
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.system.storage.FolderOverlap
import com.cyremex.callvault.system.storage.MinDurationPolicy
import com.cyremex.callvault.system.storage.SafHelper
import com.cyremex.callvault.system.storage.StorageCapPolicy
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OptionItem
import com.cyremex.callvault.ui.common.SyncScheduleLabels
import com.cyremex.callvault.ui.viewmodels.SettingsActions
import java.util.Calendar

/**
 * Shows the storage-target choice as a dropdown. The current target is read inside remember keyed
 * on updateTrigger, so it is re-read from preferences only when the trigger value changes. Until
 * then, later recompositions keep showing the cached target.
 */
@Composable
fun StorageTargetRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    val target = remember(updateTrigger) { preferences.storageTarget }
    // Builds one option per StorageTarget entry, keyed by the entry's key. The when is used as an
    // expression with no else branch, so it must cover every entry. Adding an enum constant
    // without a label here stops compilation.
    val options = StorageTarget.entries.map {
        OptionItem(
            it.key,
            stringResource(
                when (it) {
                    StorageTarget.LOCAL -> R.string.storage_target_local
                    StorageTarget.DRIVE -> R.string.storage_target_drive
                    StorageTarget.BOTH -> R.string.storage_target_both
                },
            ),
        )
    }
    DropdownRow {
        // If the stored key matches no option, the first option is shown instead. first() throws
        // on an empty list, so the option list must never be empty. A choice is mapped back
        // through StorageTarget.fromKey and handed to actions; this row never writes preferences
        // itself.
        M3DropdownField(
            label = stringResource(R.string.settings_storage_target_label),
            selected = options.firstOrNull { it.key == target.key } ?: options.first(),
            options = options,
            onSelect = { actions.setStorageTarget(StorageTarget.fromKey(it.key)) },
        )
    }
}

/**
 * Switch for isWriteMetadataFileEnabled. The checked value is cached per updateTrigger, so after
 * actions.setWriteMetadataFileEnabled the switch shows the new state only once updateTrigger
 * changes.
 */
@Composable
fun MetadataFileRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    SettingsToggleRow(
        label = stringResource(R.string.settings_metadata_file_label),
        description = stringResource(R.string.settings_metadata_file_desc),
        checked = remember(updateTrigger) { preferences.isWriteMetadataFileEnabled },
        onCheckedChange = { actions.setWriteMetadataFileEnabled(it) },
        hint = stringResource(R.string.settings_metadata_file_hint),
    )
    // Explanation below the toggle
    SettingsExplanation(stringResource(R.string.settings_metadata_file_hint))
}

/**
 * Same toggle pattern as MetadataFileRow, for the transcript sidecar preference. The displayed
 * state comes from preferences as read at the last updateTrigger value.
 */
@Composable
fun TranscriptSidecarRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    SettingsToggleRow(
        label = stringResource(R.string.settings_transcript_sidecar_label),
        description = stringResource(R.string.settings_transcript_sidecar_desc),
        checked = remember(updateTrigger) { preferences.isWriteTranscriptSidecarEnabled },
        onCheckedChange = { actions.setWriteTranscriptSidecarEnabled(it) },
        hint = stringResource(R.string.settings_transcript_sidecar_hint),
    )
    SettingsExplanation(stringResource(R.string.settings_transcript_sidecar_hint))
}

/**
 * Same toggle pattern for hiding recordings. Writes go through actions, and the displayed state
 * follows preferences only when updateTrigger changes.
 */
@Composable
fun HideRecordingsRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    SettingsToggleRow(
        label = stringResource(R.string.settings_hide_recordings_label),
        description = stringResource(R.string.settings_hide_recordings_desc),
        checked = remember(updateTrigger) { preferences.isHideRecordingsEnabled },
        onCheckedChange = { actions.setHideRecordingsEnabled(it) },
        hint = stringResource(R.string.settings_hide_recordings_hint),
    )
    SettingsExplanation(stringResource(R.string.settings_hide_recordings_hint))
}

/**
 * Row that opens folder selection through onSelectFolder; the picking itself happens in the
 * caller. The display name and the cloud check are both recomputed from recordingFolderUri only
 * when updateTrigger changes. The row is always drawn with destructive set, whichever folder is
 * chosen.
 */
@Composable
fun RecordingFolderRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    onSelectFolder: () -> Unit,
) {
    // LocalContext.current is a composition local, so it is read here in composable scope. The
    // remember lambdas below may not make composable calls, which is why the context is captured
    // first.
    val context = LocalContext.current
    val folderName = remember(updateTrigger) {
        SafHelper.getFolderDisplayNameOrNull(context, preferences.recordingFolderUri)
    }
    val isCloud = remember(updateTrigger) { SafHelper.isCloudFolder(preferences.recordingFolderUri) }
    // A null display name falls back to the tap-to-select prompt. A warning line appears only when
    // the folder counts as a cloud folder.
    NavigationRow(
        icon = Icons.Filled.Folder,
        title = stringResource(R.string.settings_recording_folder_label),
        subtitle = folderName ?: stringResource(R.string.settings_tap_to_select_folder),
        onClick = onSelectFolder,
        warning = if (isCloud) stringResource(R.string.folder_cloud_warning) else null,
        destructive = true,
    )
}

/**
 * Row for the Drive folder. Its warning slot is never empty: it holds either the overlap warning
 * or the plain folder description.
 */
@Composable
fun DriveFolderRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    onSelectDriveFolder: () -> Unit,
) {
    val context = LocalContext.current
    val driveFolderName = remember(updateTrigger) {
        SafHelper.getFolderDisplayNameOrNull(context, preferences.driveFolderUri)
    }
    // Overlap is judged from both the recording and the Drive folder URIs. It is re-checked only
    // when updateTrigger changes, so changing either folder updates this row after the next
    // trigger bump.
    val overlapsRecording = remember(updateTrigger) {
        FolderOverlap.overlaps(preferences.recordingFolderUri, preferences.driveFolderUri)
    }
    // Destructive styling follows the overlap flag, so the row looks alarming only when the two
    // folders overlap.
    NavigationRow(
        icon = Icons.Filled.Cloud,
        title = stringResource(R.string.settings_drive_folder_label),
        subtitle = driveFolderName ?: stringResource(R.string.general_not_set),
        onClick = onSelectDriveFolder,
        warning = if (overlapsRecording) {
            stringResource(R.string.folder_drive_overlap_warning)
        } else {
            stringResource(R.string.settings_drive_folder_desc)
        },
        destructive = overlapsRecording,
    )
}

/** Merge sub-section. */
@Composable
fun MergeSubSection(
    preferences: AppPreferences,
    updateTrigger: Int,
) {
    // Keep-originals toggle: what to do with the source files once a merge succeeds.
    var localKeepOriginals by remember(updateTrigger) { mutableStateOf(preferences.isKeepOriginalsAfterMerge) }
    // The local state flips the switch at once, while the change is written straight to
    // preferences rather than through actions. Because the state is remembered with updateTrigger
    // as key, it is reset from preferences whenever the trigger changes.
    SettingsToggleRow(
        label = stringResource(R.string.settings_merge_keep_originals_title),
        checked = localKeepOriginals,
        onCheckedChange = { localKeepOriginals = it; preferences.isKeepOriginalsAfterMerge = it },
        description = stringResource(R.string.settings_merge_keep_originals_description),
        isSub = true,
    )
}

/** Upload-schedule sub-section: mode + day-of-week + time-of-day. */
@Composable
fun UploadScheduleSubSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // These four values are cached per updateTrigger. The mode also decides which of the dropdowns
    // below are composed.
    val mode = remember(updateTrigger) { preferences.syncScheduleMode }
    val hour = remember(updateTrigger) { preferences.syncTimeHour }
    val minute = remember(updateTrigger) { preferences.syncTimeMinute }
    val dayOfWeek = remember(updateTrigger) { preferences.syncDayOfWeek }

    // Offers every SyncScheduleMode entry, with titles resolved through
    // SyncScheduleLabels.titleOf.
    val modeOptions = SyncScheduleMode.entries.map { OptionItem(it.key, stringResource(SyncScheduleLabels.titleOf(it))) }
    // The info text and the closing paragraph use the same string, picked by uploadScheduleNoteRes
    // for the current mode.
    WithInfo(
        label = stringResource(R.string.wizard_schedule_mode_label),
        info = stringResource(uploadScheduleNoteRes(mode)),
    ) {
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_mode_label),
                selected = modeOptions.firstOrNull { it.key == mode.key } ?: modeOptions.first(),
                options = modeOptions,
                onSelect = { actions.setSyncScheduleMode(SyncScheduleMode.fromKey(it.key)) },
            )
        }
    }

    // The day picker exists only in WEEKLY mode. Option keys are the day integers converted with
    // toString, so the stored dayOfWeek is matched the same way. Keys come from Int.toString, so
    // the Calendar.MONDAY fallback covers only a failed parse.
    if (mode == SyncScheduleMode.WEEKLY) {
        val dayOptions = SyncScheduleLabels.DAY_OF_WEEK_OPTIONS.map { d -> OptionItem(d.toString(), stringResource(SyncScheduleLabels.dayOfWeekOf(d))) }
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_day_label),
                selected = dayOptions.firstOrNull { it.key == dayOfWeek.toString() } ?: dayOptions.first(),
                options = dayOptions,
                onSelect = { actions.setSyncDayOfWeek(it.key.toIntOrNull() ?: Calendar.MONDAY) },
            )
        }
    }

    // Time pickers appear for every mode except IMMEDIATE. Hour keys stay unpadded while labels
    // are zero-padded; for example, hour 7 has key "7" and label "07". Matching compares against
    // hour.toString(), so the keys must stay unpadded.
    if (mode != SyncScheduleMode.IMMEDIATE) {
        val hourOptions = (0..23).map { OptionItem(it.toString(), it.toString().padStart(2, '0')) }
        // Minutes come from SyncScheduleLabels.MINUTE_OPTIONS. A stored minute missing from that
        // list shows the first option, but the preference is untouched until the user picks a
        // value.
        val minuteOptions = SyncScheduleLabels.MINUTE_OPTIONS.map { OptionItem(it.toString(), it.toString().padStart(2, '0')) }
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_hour_label),
                selected = hourOptions.firstOrNull { it.key == hour.toString() } ?: hourOptions.first(),
                options = hourOptions,
                onSelect = { actions.setSyncTimeHour(it.key.toIntOrNull() ?: 2) },
            )
        }
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_minute_label),
                selected = minuteOptions.firstOrNull { it.key == minute.toString() } ?: minuteOptions.first(),
                options = minuteOptions,
                onSelect = { actions.setSyncTimeMinute(it.key.toIntOrNull() ?: 0) },
            )
        }
    }
    // Repeats the mode note below the controls, using the same resource as the info text above.
    ExplanationParagraph(stringResource(uploadScheduleNoteRes(mode)))
}

@StringRes
fun uploadScheduleNoteRes(mode: SyncScheduleMode): Int =
    when (mode) {
        SyncScheduleMode.IMMEDIATE -> R.string.wizard_schedule_immediate_note
        else -> R.string.wizard_schedule_subtitle
    }

// ── Minimum duration preference row ────────────────────────────────────────

@Composable
fun MinDurationRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // The stored threshold in seconds is cached per updateTrigger. A value outside PRESET_SECONDS
    // shows the first preset.
    val selected = remember(updateTrigger) { preferences.minDurationSeconds }
    val options =
        MinDurationPolicy.PRESET_SECONDS.map { seconds ->
            OptionItem(
                key = seconds.toString(),
                label =
                    when (seconds) {
                        // 0 and 60 get dedicated labels. Any other preset is formatted with its
                        // number; for example, 30 goes through min_duration_seconds with the
                        // argument 30.
                        0 -> stringResource(R.string.min_duration_off)
                        60 -> stringResource(R.string.min_duration_one_minute)
                        else -> stringResource(R.string.min_duration_seconds, seconds)
                    },
            )
        }
    WithInfo(
        label = stringResource(R.string.min_duration_label),
        info = stringResource(R.string.min_duration_caption),
    ) {
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.min_duration_label),
                selected = options.firstOrNull { it.key == selected.toString() } ?: options.first(),
                options = options,
                onSelect = { actions.setMinDurationSeconds(it.key.toIntOrNull() ?: 0) },
            )
        }
    }
    // Explanation below the control
    SettingsExplanation(stringResource(R.string.min_duration_caption))
}

/**
 * Wrapper for destructive changes: 0 (off) → N (on) shows an explanatory AlertDialog before the
 * change is committed; all other changes apply immediately.
 */
private fun applyOrConfirm(
    state: MutableState<PendingDestructiveChange?>,
    wasOff: Boolean,
    newValue: Int,
    commit: () -> Unit,
) {
    // Only an off-to-positive move is deferred. For example, wasOff true with newValue 30 stores a
    // pending change; wasOff true with 0 commits at once; wasOff false with any value, including a
    // lower one, commits at once. In the deferred case commit is not run here; the dialog in
    // RetentionPolicyRows runs it on confirm.
    if (wasOff && newValue > 0) {
        // Assigning replaces any change already pending, so only the latest deferred selection can
        // be confirmed.
        state.value =
            PendingDestructiveChange(
                messageRes = R.string.retention_confirm_message,
                apply = commit,
            )
    } else {
        commit()
    }
}

// ── Consolidated retention rows ─────────────────────────────────────────────

@Composable
fun RetentionPolicyRows(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // The cap in bytes is cached per updateTrigger. It drives both the selected option and the
    // off-to-positive check below.
    val capBytes = remember(updateTrigger) { preferences.storageCapBytes }
    // Labels show whole gibibytes by integer division; for example, 5368709120 bytes gives 5. A
    // preset that is not a whole multiple would be shown rounded down.
    val capOptions =
        StorageCapPolicy.PRESET_BYTES.map { b ->
            OptionItem(
                key = b.toString(),
                label = if (b == 0L) stringResource(R.string.storage_cap_off) else stringResource(R.string.storage_cap_gigabytes, b / (1024L * 1024L * 1024L)),
            )
        }
    // Tracks any in-flight 0→N retention change awaiting user acknowledgment. Null when no
    // destructive change is pending.
    val pendingDestructive = remember { mutableStateOf<PendingDestructiveChange?>(null) }

    // Unified flow: single dropdown when linked.
    val linked = remember(updateTrigger) { preferences.isRetentionLinked }
    // Cached day counts used for the selected options and for every wasOff check. Those checks
    // therefore see the values from the last trigger, not choices still waiting in the dialog.
    val localDays = remember(updateTrigger) { preferences.retentionLocalDays }
    val driveDays = remember(updateTrigger) { preferences.retentionDriveDays }
    // Options are keyed by RetentionPeriod.days as text. Selection goes through
    // RetentionPeriod.fromDays, so the highlighted entry is whatever that function maps the stored
    // days to.
    val retentionOptions = RetentionPeriod.entries.map { OptionItem(it.days.toString(), stringResource(it.labelRes)) }
    // Turning the link on first sets the flag, then copies the local days into the Drive days so
    // both match. Turning it off leaves both values as they were.
    SettingsToggleRow(
        label = stringResource(R.string.retention_linked_label),
        checked = linked,
        onCheckedChange = { new ->
            actions.setRetentionLinked(new)
            if (new) actions.setRetentionDriveDays(localDays)
        },
    )
    SettingsDivider()
    // In the linked case one dropdown drives both values. The move counts as off only when local
    // and Drive days are both 0; for example, local 0 with Drive 7, picking 30, applies at once
    // with no dialog.
    if (linked) {
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.retention_period_label),
                selected = retentionOptions.firstOrNull { it.key == RetentionPeriod.fromDays(localDays).days.toString() } ?: retentionOptions.first(),
                options = retentionOptions,
                onSelect = { opt ->
                    val newDays = opt.key.toIntOrNull() ?: 0
                    val wasOff = (localDays == 0 && driveDays == 0)
                    applyOrConfirm(
                        state = pendingDestructive,
                        wasOff = wasOff,
                        newValue = newDays,
                    ) {
                        // Writes both counts in one commit so they stay equal while linked.
                        actions.setRetentionLocalDays(newDays)
                        actions.setRetentionDriveDays(newDays)
                    }
                },
            )
        }
    }
    // Split flow: two separate dropdowns.
    if (!linked) {
        // In the split case each dropdown checks only its own previous value for the
        // off-to-positive rule.
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.retention_local_label),
                selected = retentionOptions.firstOrNull { it.key == RetentionPeriod.fromDays(localDays).days.toString() } ?: retentionOptions.first(),
                options = retentionOptions,
                onSelect = { opt ->
                    val newDays = opt.key.toIntOrNull() ?: 0
                    val wasOff = localDays == 0
                    applyOrConfirm(
                        state = pendingDestructive,
                        wasOff = wasOff,
                        newValue = newDays,
                    ) { actions.setRetentionLocalDays(newDays) }
                },
            )
        }
        // The Drive dropdown follows the same rule, judged by driveDays alone.
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.retention_drive_label),
                selected = retentionOptions.firstOrNull { it.key == RetentionPeriod.fromDays(driveDays).days.toString() } ?: retentionOptions.first(),
                options = retentionOptions,
                onSelect = { opt ->
                    val newDays = opt.key.toIntOrNull() ?: 0
                    val wasOff = driveDays == 0
                    applyOrConfirm(
                        state = pendingDestructive,
                        wasOff = wasOff,
                        newValue = newDays,
                    ) { actions.setRetentionDriveDays(newDays) }
                },
            )
        }
    }
    SettingsDivider()

    // Storage-cap dropdown row (uses WithInfo style)
    WithInfo(
        label = stringResource(R.string.storage_cap_label),
        info = stringResource(R.string.storage_cap_caption),
    ) {
        DropdownRow {
            // Follows the same off-to-positive rule as applyOrConfirm, but with a cap-specific
            // message. A key that fails to parse becomes 0L, the off value. For example, going
            // from 0 to a 10 GiB preset opens the dialog, while going from 10 GiB to 0 applies at
            // once.
            M3DropdownField(
                label = stringResource(R.string.storage_cap_label),
                selected = capOptions.firstOrNull { it.key == capBytes.toString() } ?: capOptions.first(),
                options = capOptions,
                onSelect = { opt ->
                    val newCap = opt.key.toLongOrNull() ?: 0L
                    // 0→N confirm for storage cap too.
                    val wasOff = (capBytes == 0L)
                    if (wasOff && newCap > 0L) {
                        // This shares the one pending slot with the retention dropdowns, so it
                        // replaces any retention change still waiting.
                        pendingDestructive.value =
                            PendingDestructiveChange(
                                messageRes = R.string.storage_cap_confirm_message,
                                apply = { actions.setStorageCapBytes(newCap) },
                            )
                    } else {
                        actions.setStorageCapBytes(newCap)
                    }
                },
            )
        }
    }
    // Caption repeated below the cap dropdown, the same text as its info.
    SettingsExplanation(stringResource(R.string.storage_cap_caption))

    // Retention time (hour:minute) — only shown if local or drive retention or the storage cap is enabled
    if (localDays > 0 || driveDays > 0 || capBytes > 0L) {
        // The schedule block appears when any of local days, Drive days or the cap is positive,
        // judged from the cached values. A change confirmed in the dialog therefore reveals it
        // only after updateTrigger changes.
        SettingsDivider()
        val hour = remember(updateTrigger) { preferences.retentionTimeHour }
        val minute = remember(updateTrigger) { preferences.retentionTimeMinute }
        val hourOptions = (0..23).map { OptionItem(it.toString(), it.toString().padStart(2, '0')) }
        // Retention minutes are fixed to quarter hours, unlike the upload schedule's
        // MINUTE_OPTIONS. A stored minute such as 10 would display as 00.
        val minuteOptions = listOf(0, 15, 30, 45).map { OptionItem(it.toString(), it.toString().padStart(2, '0')) }
        Text(
            text = stringResource(R.string.retention_time_label),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
        )
        // Hour keys are unpadded so they match retentionTimeHour.toString(); a key that fails to
        // parse is sent as 0.
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_hour_label),
                selected = hourOptions.firstOrNull { it.key == hour.toString() } ?: hourOptions.first(),
                options = hourOptions,
                onSelect = { actions.setRetentionTimeHour(it.key.toIntOrNull() ?: 0) },
            )
        }
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_minute_label),
                selected = minuteOptions.firstOrNull { it.key == minute.toString() } ?: minuteOptions.first(),
                options = minuteOptions,
                onSelect = { actions.setRetentionTimeMinute(it.key.toIntOrNull() ?: 0) },
            )
        }
    }
    // The retention description is always shown, whatever the values above.
    ExplanationParagraph(stringResource(R.string.retention_description))

    // 0→N retention change confirmation. Shown when the user transitions from any
    // "off" state (local 0 / drive 0 / cap 0) to a positive day/byte count.
    pendingDestructive.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingDestructive.value = null },
            title = { Text(stringResource(R.string.wizard_confirm_skip_title)) },
            text = { Text(stringResource(pending.messageRes)) },
            confirmButton = {
                TextButton(onClick = { pending.apply(); pendingDestructive.value = null }) {
                    // Confirm runs the captured commit and then clears the pending change, which
                    // removes the dialog. pendingDestructive is remembered without a key, so the
                    // dialog survives updateTrigger changes.
                    Text(stringResource(R.string.label_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDestructive.value = null }) {
                    // Cancel and outside dismissal both drop the pending change without running
                    // its commit, so the stored values stay as they were.
                    Text(stringResource(R.string.label_cancel))
                }
            },
        )
    }
}
