/*
 * Holds the composable lambdas the settings screen passes into its slots, kept as top-level values
 * so each is created once and shared rather than rebuilt on every recomposition. They cover a
 * progress row shown while a bug report is being prepared, the title, text and button labels of
 * the import confirmation dialog, an empty placeholder, and a preview. The preview renders
 * `ScopedSettingsContent` against real `AppPreferences` but routes every action to a stub that
 * does nothing. Each string is read with `stringResource` at composition time, so the text follows
 * the current configuration and locale.
 */
package com.cyremex.callvault.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.data.TranscriptionMode
import com.cyremex.callvault.summary.SummaryModel
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.transcription.model.TranscriptionModel
import com.cyremex.callvault.ui.viewmodels.SettingsActions

/**
 * Draws nothing, for use in a slot that must be filled but should stay empty.
 */
internal val placeholderContent: @Composable () -> Unit = {}

/**
 * Vertical centring keeps the spinner and the single line of text level with each other, even
 * though the 20dp indicator and the text line differ in height.
 */
internal val bugReportPreparingRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 20dp size with a 2dp stroke keeps the spinner about as tall as one line of text; the
        // default size would make the row taller.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        // The 16dp gap separates the spinner from the label; without it the text would touch the
        // indicator.
        Spacer(Modifier.width(16.dp))
        Text(stringResource(R.string.settings_bugreport_preparing))
    }
}

/**
 * Title and body of the dialog that asks the user to confirm an import before settings are
 * overwritten.
 */
internal val importConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_import_confirm_title))
}

internal val importConfirmText: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_import_confirm_text))
}

/**
 * The `RowScope` receiver matches the content slot type of Material buttons, so this lambda and
 * `cancelButtonText` can be passed straight in as button content.
 */
internal val importApplyButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_import_confirm_apply))
}

/**
 * Uses the shared general cancel string rather than a settings-specific one.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.general_cancel))
}

/**
 * Arguments to `ScopedSettingsContent` are passed by position, so any change to that function's
 * parameter order or count must be mirrored in this call, including the trailing empty callbacks
 * and `SettingsScope.ALL`.
 */
internal val previewContent: @Composable () -> Unit = {
    ScopedSettingsContent(
        AppPreferences(LocalContext.current),
        0,
        object : SettingsActions {
            // Every setter, download, backup and import action here returns without doing
            // anything, so using the preview never writes a preference through these actions and
            // never starts background work.
            override fun deleteSummaryModel(model: SummaryModel) {}
            override fun downloadTranscriptionModel(model: TranscriptionModel, network: DownloadNetwork) {}
            override fun downloadSummaryModel(model: SummaryModel, network: DownloadNetwork) {}
            override fun cancelTranscriptionModelDownload(model: TranscriptionModel) {}
            override fun cancelSummaryModelDownload(model: SummaryModel) {}
            override fun backUpModel(model: DownloadableModel, target: Uri) {}
            override fun cancelModelBackup(model: DownloadableModel) {}
            override fun importModel(model: DownloadableModel, source: Uri) {}
            override fun cancelModelImport(model: DownloadableModel) {}
            override fun deleteTranscriptionModel(model: TranscriptionModel) {}
            override fun setTranscriptionConfirmBeforeRun(confirm: Boolean) {}
            override fun setTranscriptionBatchLimit(limit: Int) {}
            override fun setTranscriptionRequiresCharging(required: Boolean) {}
            override fun setTranscriptionCloudMobileData(allowed: Boolean) {}
            override fun setUpdateCheckEnabled(enabled: Boolean) {}
            override fun setAppLanguage(languageCode: String) {}
            override fun setTranscriptionHour(hour: Int) {}
            override fun setTranscriptionMinute(minute: Int) {}
            override fun setTranscriptionAskLanguage(ask: Boolean) {}
            override fun setTranscriptionMode(mode: TranscriptionMode) {}
            override fun setTranscriptionModelId(id: String) {}
            override fun setTranscriptionService(service: TranscriptionService) {}
            override fun setTranscriptionLanguage(language: String?) {}
            override fun setDriveFolderUri(uri: Uri?) {}
            override fun setStorageTarget(target: StorageTarget) {}
            override fun setAudioSource(source: String) {}
            override fun setAudioBitRate(bitRate: Int) {}
            override fun setAudioCodec(codec: String) {}
            override fun setRetentionLinked(linked: Boolean) {}
            override fun setRetentionTimeHour(hour: Int) {}
            override fun setRetentionTimeMinute(minute: Int) {}
            override fun setRetentionLocalDays(days: Int) {}
            override fun setRetentionDriveDays(days: Int) {}
            override fun setStorageCapBytes(bytes: Long) {}
            override fun setHideRecordingsEnabled(enabled: Boolean) {}
            override fun refreshSettings() {}
            // Returns a fixed version label, so the version row has text to show without reading
            // package information.
            override fun getAppVersion() = "Version 1.0.0 (Mock)"
            // Export yields an empty JSON object, so an export triggered from the preview produces
            // valid but empty output.
            override fun exportSettingsJson() = "{}"
            // Returns 0 for any input, so import-result handling in the preview receives that
            // fixed count and never parses the json.
            override fun importSettings(json: String) = 0
            override fun setMinDurationSeconds(seconds: Int) {}
            override fun setRecordFromAnswer(enabled: Boolean) {}
            override fun setCarrierRecording(enabled: Boolean) {}
            override fun setShowToastsEnabled(enabled: Boolean) {}
            override fun setLoggingEnabled(enabled: Boolean) {}
            override fun setVibrationEnabled(enabled: Boolean) {}
            override fun setFileNameTemplate(template: String) {}
            override fun setWriteTranscriptSidecarEnabled(enabled: Boolean) {}
            override fun setWriteMetadataFileEnabled(enabled: Boolean) {}
            override fun setSyncScheduleMode(mode: SyncScheduleMode) {}
            override fun setSyncTimeHour(hour: Int) {}
            override fun setForceWifiRouteForTest(enabled: Boolean) {}
            override fun setSkipMdnsConnectForTest(enabled: Boolean) {}
            override fun setSyncTimeMinute(minute: Int) {}
            override fun setSyncDayOfWeek(day: Int) {}
            override fun setAutoRecordIncoming(enabled: Boolean) {}
            override fun setAutoRecordOutgoing(enabled: Boolean) {}
            override fun setIgnoreAnonymousIncoming(enabled: Boolean) {}
            override fun setIgnoreCrossCountryIncoming(enabled: Boolean) {}
            override fun setIgnoreCrossCountryOutgoing(enabled: Boolean) {}
            override fun setIgnoreContactsModeIncoming(modeEnum: AppPreferences.IgnoreContactsMode) {}
            override fun setIgnoreContactsModeOutgoing(modeEnum: AppPreferences.IgnoreContactsMode) {}
            override fun setDynamicColorEnabled(enabled: Boolean) {}
            override fun setThemeMode(mode: AppPreferences.ThemeMode) {}
            override fun setShowSimLabelEnabled(enabled: Boolean) {}
            // Every abstract member of `SettingsActions` needs an override in this object, so
            // adding a member to the interface breaks this preview until a stub is added here.
            override fun setRecordStereoEnabled(enabled: Boolean) {}
        },
        null,
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        SettingsScope.ALL,
        {}
    )
}
