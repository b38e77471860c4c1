/*
 * Builds the short status line shown under each settings group row, and the longer explanation
 * some group screens show at their top. Preference reads are wrapped in remember keyed on
 * updateTrigger, so a value is only re-read after the caller changes updateTrigger; some groups
 * also key on expanded or on capability flags so that opening a row or a change in what the device
 * can do refreshes the text. Most groups build a list of optional parts, using null for a part
 * that is off, and pass it to joinSummary. groupExplanationText returns null for groups that need
 * no extra text.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.ModeCapability
import com.cyremex.callvault.data.RetentionPeriod
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import com.cyremex.callvault.summary.SummaryModel
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.transcription.model.TranscriptionModel
import com.cyremex.callvault.ui.common.SyncScheduleLabels
import com.cyremex.callvault.ui.common.TranscriptionLabels
import com.cyremex.callvault.ui.viewmodels.SettingsActions

/**
 * The stored audio bit rate is divided by this to show kilobits per second, with integer division,
 * so 128000 shows as 128 and 96500 as 96.
 */
private const val BITS_PER_KILOBIT = 1000

/**
 * A binary gigabyte of 1073741824 bytes; the cap is shown in whole units by integer division, so a
 * 1610612736-byte cap shows as 1 and any positive cap under one unit shows as 0.
 */
private const val BYTES_PER_GIGABYTE = 1024L * 1024L * 1024L

/** One line of text under each settings row, describing what is turned on. */
@Composable
internal fun groupSummaryText(
    group: SettingsGroup,
    preferences: AppPreferences,
    updateTrigger: Int,
    expanded: Boolean,
    actions: SettingsActions
): String = when (group) {
    SettingsGroup.CALLS_TO_RECORD ->
        callsToRecordSummaryText(preferences, updateTrigger, expanded)

    SettingsGroup.CALLS_TO_SKIP ->
        callsToSkipSummaryText(preferences, updateTrigger, expanded)

    SettingsGroup.SOUND_AND_NAMES -> {
        val codecKey = remember(updateTrigger) { preferences.audioCodec }
        val bitrate = remember(updateTrigger) { preferences.audioBitRate }
        val recordStereo = remember(updateTrigger) { preferences.recordStereo }
        // The codec is matched by its cliKey; a stored key with no matching entry gives null, and
        // the codec part is left out of the list.
        val codec = ScrcpyAudioCodec.entries.firstOrNull { it.cliKey == codecKey }
        joinSummary(
            listOf(
                codec?.let { stringResource(it.titleResId) },
                stringResource(R.string.audio_bitrate_kbps, bitrate / BITS_PER_KILOBIT),
                stringResource(R.string.audio_channels_stereo).takeIf { recordStereo }
            )
        )
    }

    SettingsGroup.SAVE_AND_SYNC -> saveAndSyncSummaryText(preferences, updateTrigger)

    SettingsGroup.CLEANING_UP -> {
        val days = remember(updateTrigger) { preferences.retentionLocalDays }
        val capBytes = remember(updateTrigger) { preferences.storageCapBytes }
        // A cap of zero or less yields a null size part, so only the retention label is passed on.
        joinSummary(
            listOf(
                stringResource(RetentionPeriod.fromDays(days).labelRes),
                if (capBytes > 0L) {
                    stringResource(R.string.storage_cap_gigabytes, capBytes / BYTES_PER_GIGABYTE)
                } else {
                    null
                }
            )
        )
    }

    SettingsGroup.CONNECTION ->
        connectionSummaryText(preferences, updateTrigger, expanded)

    SettingsGroup.MODEL_AND_LANGUAGE -> {
        val modelId = remember(updateTrigger) { preferences.transcriptionModelId }
        // An id that no model matches falls back to the default model, so the on-device label
        // always has a model to name.
        val model = TranscriptionModel.fromId(modelId) ?: TranscriptionModel.DEFAULT
        val where = remember(updateTrigger) { preferences.transcriptionService }
        // On-device shows the model title and custom shows a fixed label; any other service shows
        // its preset's display name, or an empty string when it has no preset.
        val whereText = when (where) {
            TranscriptionService.ON_DEVICE -> stringResource(TranscriptionLabels.titleOf(model))
            TranscriptionService.CUSTOM -> stringResource(R.string.transcription_where_custom)
            else -> where.preset?.displayName.orEmpty()
        }
        joinSummary(
            listOf(
                whereText,
                sharedLanguageLabel(preferences, updateTrigger)
            )
        )
    }

    SettingsGroup.WHEN_TO_TRANSCRIBE -> {
        val mode = remember(updateTrigger) { preferences.transcriptionMode }
        stringResource(TranscriptionLabels.titleOf(mode))
    }

    SettingsGroup.SUMMARIES -> {
        val context = LocalContext.current
        // Keyed on expanded as well, so opening or closing the row re-runs the install check even
        // when updateTrigger is unchanged.
        val installed = remember(updateTrigger, expanded) {
            ModelRepository.isInstalled(context, SummaryModel.DEFAULT)
        }
        joinSummary(
            listOf(
                stringResource(
                    if (installed) R.string.summary_model_installed else R.string.settings_summary_not_downloaded
                ),
                sharedLanguageLabel(preferences, updateTrigger)
            )
        )
    }

    SettingsGroup.APP -> {
        val themeMode = remember(updateTrigger) { preferences.themeMode }
        stringResource(
            when (themeMode) {
                AppPreferences.ThemeMode.SYSTEM -> R.string.settings_theme_mode_system
                AppPreferences.ThemeMode.LIGHT -> R.string.settings_theme_mode_light
                AppPreferences.ThemeMode.DARK -> R.string.settings_theme_mode_dark
            }
        )
    }

    // Taken from the actions rather than from preferences, so it is not wrapped in remember.
    SettingsGroup.HELP_AND_ABOUT -> actions.getAppVersion()
}

@Composable
private fun saveAndSyncSummaryText(
    preferences: AppPreferences,
    updateTrigger: Int
): String {
    val target = remember(updateTrigger) { preferences.storageTarget }
    val place = stringResource(
        when (target) {
            StorageTarget.LOCAL -> R.string.storage_target_local
            StorageTarget.DRIVE -> R.string.storage_target_drive
            StorageTarget.BOTH -> R.string.storage_target_both
        }
    )
    // A target that does not upload has no schedule to describe, so only the storage place is
    // returned.
    if (!SaveAndSyncRows.uploads(target)) return place

    val syncMode = remember(updateTrigger) { preferences.syncScheduleMode }
    val hour = remember(updateTrigger) { preferences.syncTimeHour }
    val minute = remember(updateTrigger) { preferences.syncTimeMinute }
    val day = remember(updateTrigger) { preferences.syncDayOfWeek }
    return joinSummary(
        listOf(
            place,
            stringResource(SyncScheduleLabels.titleOf(syncMode))
        ) + when (syncMode) {
            SyncScheduleMode.IMMEDIATE -> emptyList()
            SyncScheduleMode.DAILY -> listOf(clockTime(hour, minute))
            SyncScheduleMode.WEEKLY ->
                listOf("${stringResource(SyncScheduleLabels.dayOfWeekOf(day))} ${clockTime(hour, minute)}")
        }
    )
}

/** The transcription language label shared by the transcription and summary rows. */
@Composable
internal fun sharedLanguageLabel(
    preferences: AppPreferences,
    updateTrigger: Int
): String {
    // Used by both the model-and-language and the summaries rows, so the two always show the same
    // language label.
    val language = remember(updateTrigger) { preferences.transcriptionLanguage }
    return stringResource(TranscriptionLabels.languageOf(language))
}

@Composable
private fun directionText(summary: RecordingSummary): String? = when (summary) {
    // Off yields null, so no direction part is added to the calls summary.
    RecordingSummary.OFF -> null
    RecordingSummary.BOTH -> stringResource(R.string.settings_summary_recording_both)
    RecordingSummary.INCOMING_ONLY -> stringResource(R.string.settings_summary_recording_incoming)
    RecordingSummary.OUTGOING_ONLY -> stringResource(R.string.settings_summary_recording_outgoing)
    RecordingSummary.MANUAL_ONLY -> stringResource(R.string.settings_summary_recording_manual)
}

@Composable
private fun callsToRecordSummaryText(
    preferences: AppPreferences,
    updateTrigger: Int,
    expanded: Boolean
): String {
    // Read outside remember and passed as a key, so a change in VoIP capability rebuilds the
    // summary without an updateTrigger change.
    val voipAvailable = capabilityAvailable(ModeCapability.VOIP_RECORDING)
    val summary = remember(updateTrigger, expanded, voipAvailable) {
        callsToRecordSummary(
            isPhoneOn = preferences.isCarrierRecordingEnabled,
            // A VoIP call the app cannot record should not read as on.
            isAppOn = voipAvailable && preferences.isVoipRecordingEnabled,
            isIncomingOn = preferences.isAutoRecordIncomingEnabled,
            isOutgoingOn = preferences.isAutoRecordOutgoingEnabled
        )
    }
    val which = when (summary.which) {
        // No call source selected returns the plain off text right away, and no direction is
        // shown.
        CallsWhich.NONE -> return stringResource(R.string.settings_summary_off)
        CallsWhich.PHONE_AND_APP -> R.string.settings_summary_calls_phone_and_app
        CallsWhich.PHONE_ONLY -> R.string.settings_summary_calls_phone_only
        CallsWhich.APP_ONLY -> R.string.settings_summary_calls_app_only
    }
    return joinSummary(
        listOf(
            stringResource(which),
            summary.direction?.let { directionText(it) }
        )
    )
}

@Composable
private fun callsToSkipSummaryText(
    preferences: AppPreferences,
    updateTrigger: Int,
    expanded: Boolean
): String {
    val count = remember(updateTrigger, expanded) {
        // Seven conditions are passed; the VoIP rule counts only while VoIP recording is on, and
        // the minimum duration counts only when it is above zero seconds.
        activeRuleCount(
            listOf(
                preferences.ignoreContactsModeIncoming != AppPreferences.IgnoreContactsMode.NONE,
                preferences.ignoreContactsModeOutgoing != AppPreferences.IgnoreContactsMode.NONE,
                preferences.isIgnoreAnonymousIncomingEnabled,
                // Cross-country incoming counts only while anonymous incoming calls are ignored.
                preferences.isIgnoreAnonymousIncomingEnabled &&
                    preferences.isIgnoreCrossCountryIncomingEnabled,
                preferences.isIgnoreCrossCountryOutgoingEnabled,
                preferences.isVoipRecordingEnabled &&
                    preferences.isVoipApplyIgnoredContactsEnabled,
                preferences.minDurationSeconds > 0
            )
        )
    }
    // Zero gets its own wording instead of a count.
    return if (count == 0) {
        stringResource(R.string.settings_summary_nothing_skipped)
    } else {
        stringResource(R.string.settings_summary_skip_rules_on, count)
    }
}

@Composable
private fun connectionSummaryText(
    preferences: AppPreferences,
    updateTrigger: Int,
    expanded: Boolean
): String {
    // Needed for the live USB debugging read inside the remember block below.
    val context = LocalContext.current
    // The USB debugging rows are available whenever the mode does not need Shizuku.
    val usbAvailable = !currentPrivilegedMode().needsShizuku
    val resilientAvailable = capabilityAvailable(ModeCapability.RESILIENT_RECORDING)
    val offlineAvailable = capabilityAvailable(ModeCapability.OFFLINE_RECORDING)
    val wirelessAvailable = capabilityAvailable(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
    // The USB debugging state is read from the system inside this block, so a change made outside
    // the app shows only after one of these six keys changes.
    val summary = remember(
        updateTrigger, expanded, usbAvailable,
        resilientAvailable, offlineAvailable, wirelessAvailable
    ) {
        // Six switches are each paired with whether their control is reachable; the USB debugging
        // and enforced wireless debugging switches share usbAvailable, and the auto-approve and
        // never-turn-off switches share wirelessAvailable.
        countSummary(
            listOf(
                SwitchSummaryInput(
                    preferences.isHandoffPersistEnabled, resilientAvailable
                ),
                SwitchSummaryInput(
                    preferences.isOfflineRecordingEnabled, offlineAvailable
                ),
                // USB debugging is read live from the system, not from preferences.
                SwitchSummaryInput(
                    AdbShell.isUsbDebuggingEnabled(context), usbAvailable
                ),
                SwitchSummaryInput(
                    preferences.isWirelessDebuggingEnforced, usbAvailable
                ),
                SwitchSummaryInput(
                    preferences.isWifiNetworkAutoApproveEnabled,
                    wirelessAvailable
                ),
                SwitchSummaryInput(
                    preferences.isWirelessDebuggingNeverTurnOff,
                    wirelessAvailable
                )
            )
        )
    }
    // An entirely unreachable group has nothing to count, so it reads as what
    // it is rather than as a real count of zero.
    return if (summary.total == 0) {
        stringResource(R.string.settings_summary_unavailable)
    } else {
        // Shown as the number of switches on out of the total reported by countSummary.
        stringResource(R.string.settings_summary_count_on, summary.on, summary.total)
    }
}

/**
 * The wordy explanation a screen shows once at its top, or null when a screen
 * needs no more words than its row already carried.
 */
@Composable
internal fun groupExplanationText(
    group: SettingsGroup,
    preferences: AppPreferences,
    updateTrigger: Int
): String? = when (group) {
    // A fixed retention description that does not depend on any preference.
    SettingsGroup.CLEANING_UP -> stringResource(R.string.retention_description)

    // The note depends on the current transcription mode, read in the same remembered way as in
    // the summary text.
    SettingsGroup.WHEN_TO_TRANSCRIBE -> {
        val mode = remember(updateTrigger) { preferences.transcriptionMode }
        stringResource(transcriptionModeNoteRes(mode))
    }

    // summaryModelExplanation alone decides this text and whether it is null.
    SettingsGroup.SUMMARIES -> summaryModelExplanation()

    // A fixed hint about sharing a bug report.
    SettingsGroup.HELP_AND_ABOUT -> stringResource(R.string.settings_bugreport_share_hint)

    else -> null
}
