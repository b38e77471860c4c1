/*
 * Lays out the rows of one drilled-into settings group as a Compose body, chosen from the group by
 * GroupBody. Each body reads its values from AppPreferences and passes preferences, updateTrigger
 * and actions down to its rows, so a change to updateTrigger makes every remember(updateTrigger)
 * value be read again. Each row is wrapped in SearchFiltered under a string key that matches the
 * row's name. Some rows also get a second argument from SettingsFolds.foldedBy. Rows that depend
 * on a switch sit inside ShownWhen, which animates them in and out as the switch's value changes.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.viewmodels.SettingsActions

/**
 * Renders the body of a single [SettingsGroup] when the user drills into it. Which rows show or
 * fold is decided by [SettingsFolds] and [SaveAndSyncRows]; this file only lays out the rows.
 * Coupling each switch to its conditions: OFF collapses the conditions.
 */

/** Dispatches the drilled-into [group] to its body. */
@Composable
internal fun GroupBody(
    group: SettingsGroup,
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // Each branch passes only the arguments its body uses; ConnectionBody takes none. A new
    // SettingsGroup value needs a branch here before it renders anything.
    when (group) {
        SettingsGroup.CALLS_TO_RECORD -> CallsToRecordBody(preferences, updateTrigger, actions)
        SettingsGroup.CALLS_TO_SKIP -> CallsToSkipBody(preferences, updateTrigger, actions, callbacks)
        SettingsGroup.SOUND_AND_NAMES -> SoundAndNamesBody(preferences, updateTrigger, actions)
        SettingsGroup.SAVE_AND_SYNC -> SaveAndSyncBody(preferences, updateTrigger, actions, callbacks)
        SettingsGroup.CLEANING_UP -> CleaningUpBody(preferences, updateTrigger, actions)
        SettingsGroup.CONNECTION -> ConnectionBody()
        SettingsGroup.MODEL_AND_LANGUAGE -> ModelAndLanguageBody(preferences, updateTrigger, actions)
        SettingsGroup.WHEN_TO_TRANSCRIBE -> WhenToTranscribeBody(preferences, updateTrigger, actions)
        SettingsGroup.SUMMARIES -> SummariesBody(preferences, updateTrigger, actions, callbacks)
        SettingsGroup.APP -> AppBody(preferences, updateTrigger, actions, callbacks)
        SettingsGroup.HELP_AND_ABOUT -> HelpAndAboutBody(preferences, updateTrigger, actions, callbacks)
    }
}

// ----------------------------------------------------------------------------------------------
// 1. Calls to record — phone calls → app calls → all calls
// ----------------------------------------------------------------------------------------------
@Composable
private fun CallsToRecordBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // Phone-call values come from the shared preferences and are read again on updateTrigger. The
    // app-call values come from a second AppPreferences built from the context.
    val context = LocalContext.current
    // Remembered without a key, so this instance is built once while the body stays in the
    // composition.
    val voip = remember { AppPreferences(context) }
    val carrier = remember(updateTrigger) { preferences.isCarrierRecordingEnabled }
    // This switch state is seeded once from the stored value and not re-read on updateTrigger.
    // After that it changes only through the switch callbacks below.
    var voipEnabled by remember { mutableStateOf(voip.isVoipRecordingEnabled) }
    // Starts true only when the stored after-call mode is ASK; any other mode starts it false.
    var askAfterCall by remember { mutableStateOf(voip.afterCallMode == AppPreferences.AfterCallMode.ASK) }
    // Rebuilt on every recomposition from the three current values, so each foldedBy call below
    // sees the latest toggle.
    val s = SettingsFolds.Switches(carrier, voipEnabled, askAfterCall)

    // When to turn on — the Carrier master switch folds the pair when off.
    SettingsSubHeader(androidx.compose.ui.res.stringResource(R.string.settings_subsection_phone_calls))
    // The same key names both the search entry and the fold lookup, so the two must stay in step.
    SearchFiltered("CarrierRecordingRow", SettingsFolds.foldedBy("CarrierRecordingRow", s)) { CarrierRecordingRow(preferences, updateTrigger, actions) }
    // With carrier off, the incoming and outgoing auto-record rows shrink and fade away; the
    // master row above stays.
    ShownWhen(carrier) {
        Column {
            SearchFiltered("AutoRecordIncomingRow") { AutoRecordIncomingRow(preferences, updateTrigger, actions) }
            SearchFiltered("AutoRecordOutgoingRow") { AutoRecordOutgoingRow(preferences, updateTrigger, actions) }
        }
    }

    // App calls (VoIP) — the app picker and auto-start fold while VoIP recording is off.
    SettingsSubHeader(androidx.compose.ui.res.stringResource(R.string.settings_subheader_app_calls))
    // The switch writes the local voipEnabled, which recomposes this body, so the picker below and
    // the answer row react at once.
    SearchFiltered("VoipRecordingSwitch", SettingsFolds.foldedBy("VoipRecordingSwitch", s)) { VoipRecordingSwitch(voipEnabled) { voipEnabled = it } }
    // The picker gets the same AppPreferences instance that seeded voipEnabled.
    ShownWhen(voipEnabled) {
        Column {
            SearchFiltered("VoipAppPicker") { VoipAppPicker(voip) }
            SearchFiltered("VoipAutoStartRow") { VoipAutoStartRow() }
        }
    }

    // All calls.
    SettingsSubHeader(androidx.compose.ui.res.stringResource(R.string.settings_subheader_all_calls))
    // Record from the moment you answer — shown while any recording is on.
    ShownWhen(carrier || voipEnabled) {
        // Shown if either recording path is on. For example, carrier false and voipEnabled true
        // gives true, so the row stays.
        SearchFiltered("RecordFromAnswerRow") { RecordFromAnswerRow(preferences, updateTrigger, actions) }
    }
    // Vibration is not tied to any switch and always shows under All calls.
    SearchFiltered("VibrationRow") { VibrationRow(preferences, updateTrigger, actions) }
    // The row gets only a setter, so its Boolean drives askAfterCall and thus the two rows
    // beneath.
    SearchFiltered("AfterCallModeRow", SettingsFolds.foldedBy("AfterCallModeRow", s)) { AfterCallModeRow({ askAfterCall = it }) }
    // Both follow-up rows fold together while askAfterCall is false.
    ShownWhen(askAfterCall) { Column { SearchFiltered("AfterCallAskStyleRow") { AfterCallAskStyleRow() }; SearchFiltered("AfterCallUnansweredRow") { AfterCallUnansweredRow() } } }
}

// ----------------------------------------------------------------------------------------------
// 2. Calls to skip — whose → which ways → how short, separated by dividers.
// ----------------------------------------------------------------------------------------------
@Composable
private fun CallsToSkipBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // Unlike CallsToRecordBody, this body uses a plain if rather than ShownWhen. The VoIP contact
    // row therefore appears or vanishes without animation.
    val context = LocalContext.current
    // Whether VoIP recording is on; re-read when updateTrigger changes.
    val voipEnabled = remember(updateTrigger) { AppPreferences(context).isVoipRecordingEnabled }

    // Whose — the incoming and outgoing contact lists.
    SearchFiltered("IgnoreContactsIncomingRow") { IgnoreContactsIncomingRow(preferences, updateTrigger, actions, callbacks.onOpenContactsIncoming) }
    // Each contact-list row gets its own callback from GroupBodyCallbacks for opening its list.
    SearchFiltered("IgnoreContactsOutgoingRow") { IgnoreContactsOutgoingRow(preferences, updateTrigger, actions, callbacks.onOpenContactsOutgoing) }

    // Dividers split the body into the three blocks named in the header: whose, which ways and how
    // short.
    SettingsDivider()

    // Which ways.
    SearchFiltered("IgnoreAnonymousIncomingRow") { IgnoreAnonymousIncomingRow(preferences, updateTrigger, actions) }
    // Cross-country skipping has separate incoming and outgoing rows; anonymous skipping has only
    // an incoming row.
    SearchFiltered("IgnoreCrossCountryIncomingRow") { IgnoreCrossCountryIncomingRow(preferences, updateTrigger, actions) }
    SearchFiltered("IgnoreCrossCountryOutgoingRow") { IgnoreCrossCountryOutgoingRow(preferences, updateTrigger, actions) }
    // The VoIP contact row — only when VoIP recording is on.
    if (voipEnabled) SearchFiltered("VoipIgnoreContactsRow") { VoipIgnoreContactsRow() }

    SettingsDivider()

    // How short.
    SearchFiltered("MinDurationRow") { MinDurationRow(preferences, updateTrigger, actions) }
}

// ----------------------------------------------------------------------------------------------
// 3. Sound and names — audio, file name template, SIM label.
// ----------------------------------------------------------------------------------------------
@Composable
private fun SoundAndNamesBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // AudioSection receives the literal true and an empty lambda. BugReportSection and
    // AboutSection get the same pair further down.
    SearchFiltered("AudioSection") { AudioSection(preferences, updateTrigger, actions, true, {}) }
    SettingsDivider()
    SearchFiltered("FileNameTemplateRow") { FileNameTemplateRow(preferences, updateTrigger, actions) }
    SettingsDivider()
    SearchFiltered("SimLabelRow") { SimLabelRow(preferences, updateTrigger, actions) }
}

// ----------------------------------------------------------------------------------------------
// 4. Save and sync — the rows SaveAndSyncRows lists for the current storage target.
// ----------------------------------------------------------------------------------------------
@Composable
private fun SaveAndSyncBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // The storage target is read again only when updateTrigger changes, so the row list follows a
    // changed target after the next trigger bump.
    val target = remember(updateTrigger) { preferences.storageTarget }
    // The rows appear in the order visibleRows returns. Each branch only maps a row to its
    // composable, so which rows show is decided entirely by SaveAndSyncRows.
    SaveAndSyncRows.visibleRows(target).forEach { row ->
        when (row) {
            SaveAndSyncRow.STORAGE_TARGET -> SearchFiltered("StorageTargetRow") { StorageTargetRow(preferences, updateTrigger, actions) }
            // The local and Drive folder rows each forward their own picker callback instead of
            // actions.
            SaveAndSyncRow.RECORDING_FOLDER -> SearchFiltered("RecordingFolderRow") { RecordingFolderRow(preferences, updateTrigger, callbacks.onSelectFolder) }
            SaveAndSyncRow.DRIVE_FOLDER -> SearchFiltered("DriveFolderRow") { DriveFolderRow(preferences, updateTrigger, callbacks.onSelectDriveFolder) }
            SaveAndSyncRow.UPLOAD_SCHEDULE -> {
                // The upload schedule under its own sub-header.
                SettingsSubHeader(androidx.compose.ui.res.stringResource(R.string.wizard_schedule_title))
                // Only this row carries a sub-header, so the header shows exactly when visibleRows
                // includes UPLOAD_SCHEDULE.
                SearchFiltered("UploadScheduleSubSection") { UploadScheduleSubSection(preferences, updateTrigger, actions) }
            }
            // A divider separates it from the rows above.
            SaveAndSyncRow.HIDE_RECORDINGS -> { SettingsDivider(); SearchFiltered("HideRecordingsRow") { HideRecordingsRow(preferences, updateTrigger, actions) } }
            // The metadata and transcript sidecar rows follow straight on from the hide-recordings
            // row with no divider between them.
            SaveAndSyncRow.METADATA_FILE -> SearchFiltered("MetadataFileRow") { MetadataFileRow(preferences, updateTrigger, actions) }
            SaveAndSyncRow.TRANSCRIPT_SIDECAR -> SearchFiltered("TranscriptSidecarRow") { TranscriptSidecarRow(preferences, updateTrigger, actions) }
        }
    }
}

// ----------------------------------------------------------------------------------------------
// 5. Cleaning up — retention policies, then merging.
// ----------------------------------------------------------------------------------------------
@Composable
private fun CleaningUpBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    SearchFiltered("RetentionPolicyRows") { RetentionPolicyRows(preferences, updateTrigger, actions) }
    SettingsDivider()
    // MergeSubSection gets no actions, unlike the retention rows above it.
    SearchFiltered("MergeSubSection") { MergeSubSection(preferences, updateTrigger) }
}

// ----------------------------------------------------------------------------------------------
// 6. Connection
// ----------------------------------------------------------------------------------------------
@Composable
private fun ConnectionBody() {
    // The Connection group wraps its whole body under one search key and uses no preferences here.
    SearchFiltered("ConnectionRows") { ConnectionRows() }
}

// ----------------------------------------------------------------------------------------------
// 7. Model and language — service, then the on-device model rows (hidden for cloud services),
//    then language.
// ----------------------------------------------------------------------------------------------
@Composable
private fun ModelAndLanguageBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // The service rows always show first, whatever service is chosen.
    SearchFiltered("TranscriptionServiceRows") { TranscriptionServiceRows(preferences, updateTrigger, actions) }
    // Negation of isCloud, read again on updateTrigger. A cloud service gives isCloud true, so
    // onDevice is false.
    val onDevice = remember(updateTrigger) { !preferences.transcriptionService.isCloud }
    // When onDevice is false, the divider and both model rows are skipped, leaving service rows,
    // divider, language rows.
    if (onDevice) {
        SettingsDivider()
        SearchFiltered("TranscriptionModelChoiceRow") { TranscriptionModelChoiceRow(preferences, updateTrigger, actions) }
        SearchFiltered("TranscriptionModelDownloadRows") { TranscriptionModelDownloadRows(preferences, updateTrigger, actions) }
    }
    // This divider is outside the if, so the language rows stay separated from what is above in
    // both cases.
    SettingsDivider()
    SearchFiltered("TranscriptionLanguageRows") { TranscriptionLanguageRows(preferences, updateTrigger, actions) }
}

// ----------------------------------------------------------------------------------------------
// 8. When to transcribe — schedule, confirmation, mode note.
// ----------------------------------------------------------------------------------------------
@Composable
private fun WhenToTranscribeBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // The three rows sit in a fixed order with no dividers. The mode note gets no actions.
    SearchFiltered("TranscriptionScheduleRows") { TranscriptionScheduleRows(preferences, updateTrigger, actions) }
    SearchFiltered("TranscriptionConfirmRow") { TranscriptionConfirmRow(preferences, updateTrigger, actions) }
    SearchFiltered("TranscriptionModeNote") { TranscriptionModeNote(preferences, updateTrigger) }
}

// ----------------------------------------------------------------------------------------------
// 9. Summaries — language, then the summary settings.
// ----------------------------------------------------------------------------------------------
@Composable
private fun SummariesBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // This row is not wrapped in SearchFiltered. Its value comes from sharedLanguageLabel, and a
    // tap goes to callbacks.onChangeLanguage.
    NavigationRow(
        icon = Icons.Filled.Translate,
        title = androidx.compose.ui.res.stringResource(R.string.transcription_language_label),
        value = sharedLanguageLabel(preferences, updateTrigger),
        onClick = callbacks.onChangeLanguage,
        infoText = androidx.compose.ui.res.stringResource(R.string.settings_language_change_in_transcripts),
        showChevron = true,
    )
    // The summary settings follow the language row, split from it by a divider.
    SettingsDivider()
    SearchFiltered("SummarySettingsRows") { SummarySettingsRows(preferences, updateTrigger, actions) }
}

// ----------------------------------------------------------------------------------------------
// 10. App — appearance, privacy, updates, export / import.
// ----------------------------------------------------------------------------------------------
@Composable
private fun AppBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // Appearance has no sub-header of its own; privacy and updates each get one.
    SearchFiltered("AppearanceRows") { AppearanceRows(preferences, updateTrigger, actions) }
    SettingsSubHeader(androidx.compose.ui.res.stringResource(R.string.settings_section_privacy))
    SearchFiltered("PrivacySubSection") { PrivacySubSection(preferences, updateTrigger) }
    SettingsSubHeader(androidx.compose.ui.res.stringResource(R.string.settings_section_updates))
    SearchFiltered("UpdatesSubSection") { UpdatesSubSection(preferences, updateTrigger, actions) }

    // Settings export / import closes the group, padded on its own.
    SettingsDivider()
    // The export/import row gets its own padded Column, 16dp at the sides and 8dp above and below,
    // while the other rows are placed directly.
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Export and import each forward their own callback from GroupBodyCallbacks.
        SearchFiltered("ExportImportRow") { ExportImportRow(callbacks.onExportSettings, callbacks.onImportSettings) }
    }
}

// ----------------------------------------------------------------------------------------------
// 11. Help and about — bug report (share / save the logs), then version + licenses.
// ----------------------------------------------------------------------------------------------
@Composable
private fun HelpAndAboutBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // The share-logs and save-logs callbacks are passed through unchanged, along with the same
    // true and empty-lambda pair given to AudioSection.
    SearchFiltered("BugReportSection") { BugReportSection(preferences, updateTrigger, actions, callbacks.onShareLogs, callbacks.onSaveLogs, true, {}) }
    SettingsSubHeader(androidx.compose.ui.res.stringResource(R.string.settings_section_about))
    // getAppVersion is called on each recomposition of this body and its result goes straight into
    // AboutSection.
    SearchFiltered("AboutSection") { AboutSection(actions.getAppVersion(), callbacks.onShowLicenses, true, {}) }
}

/**
 * Fades and expands [content] in while [visible], fades and shrinks it out otherwise.
 */
@Composable
private fun ShownWhen(visible: Boolean, content: @Composable () -> Unit) =
    AnimatedVisibility(visible = visible, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) { content() }
