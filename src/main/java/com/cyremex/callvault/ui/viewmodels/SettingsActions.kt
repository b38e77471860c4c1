package com.cyremex.callvault.ui.viewmodels

import android.net.Uri
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.data.TranscriptionMode
import com.cyremex.callvault.summary.SummaryModel
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.transcription.model.TranscriptionModel

/**
 * Everything the settings rows can ask for. Each setter stores its setting and starts what the
 * setting drives (the Drive sweep, the nightly transcription batch, the debug notification...);
 * the rows then see the new value through the next settings refresh.
 */
interface SettingsActions {
    // ── On-device models ───────────────────────────────────────────────────────────────────

    fun downloadTranscriptionModel(model: TranscriptionModel, network: DownloadNetwork)

    fun cancelTranscriptionModelDownload(model: TranscriptionModel)

    fun deleteTranscriptionModel(model: TranscriptionModel)

    fun downloadSummaryModel(model: SummaryModel, network: DownloadNetwork)

    fun cancelSummaryModelDownload(model: SummaryModel)

    fun deleteSummaryModel(model: SummaryModel)

    /** Copies the installed [model] file to the user-picked [target] document. */
    fun backUpModel(model: DownloadableModel, target: Uri)

    fun cancelModelBackup(model: DownloadableModel)

    /** Installs [model] from a file the user already has ([source]) instead of downloading it. */
    fun importModel(model: DownloadableModel, source: Uri)

    fun cancelModelImport(model: DownloadableModel)

    // ── Transcription ──────────────────────────────────────────────────────────────────────

    fun setTranscriptionMode(mode: TranscriptionMode)

    fun setTranscriptionHour(hour: Int)

    fun setTranscriptionMinute(minute: Int)

    fun setTranscriptionRequiresCharging(required: Boolean)

    fun setTranscriptionBatchLimit(limit: Int)

    fun setTranscriptionConfirmBeforeRun(confirm: Boolean)

    fun setTranscriptionAskLanguage(ask: Boolean)

    fun setTranscriptionModelId(id: String)

    fun setTranscriptionService(service: TranscriptionService)

    fun setTranscriptionCloudMobileData(allowed: Boolean)

    /** Null means "detect the language". */
    fun setTranscriptionLanguage(language: String?)

    // ── Calls to record and to skip ────────────────────────────────────────────────────────

    fun setCarrierRecording(enabled: Boolean)

    fun setAutoRecordIncoming(enabled: Boolean)

    fun setAutoRecordOutgoing(enabled: Boolean)

    fun setRecordFromAnswer(enabled: Boolean)

    fun setIgnoreAnonymousIncoming(enabled: Boolean)

    fun setIgnoreCrossCountryIncoming(enabled: Boolean)

    fun setIgnoreCrossCountryOutgoing(enabled: Boolean)

    fun setIgnoreContactsModeIncoming(modeEnum: AppPreferences.IgnoreContactsMode)

    fun setIgnoreContactsModeOutgoing(modeEnum: AppPreferences.IgnoreContactsMode)

    fun setMinDurationSeconds(seconds: Int)

    // ── Sound and names ────────────────────────────────────────────────────────────────────

    fun setAudioSource(source: String)

    fun setAudioCodec(codec: String)

    fun setAudioBitRate(bitRate: Int)

    fun setRecordStereoEnabled(enabled: Boolean)

    fun setFileNameTemplate(template: String)

    fun setShowSimLabelEnabled(enabled: Boolean)

    // ── Save and sync, cleaning up ─────────────────────────────────────────────────────────

    fun setStorageTarget(target: StorageTarget)

    /** Null forgets the Drive folder. */
    fun setDriveFolderUri(uri: Uri?)

    fun setSyncScheduleMode(mode: SyncScheduleMode)

    fun setSyncTimeHour(hour: Int)

    fun setSyncTimeMinute(minute: Int)

    /** A [java.util.Calendar] day, e.g. `Calendar.MONDAY`. */
    fun setSyncDayOfWeek(day: Int)

    fun setHideRecordingsEnabled(enabled: Boolean)

    fun setWriteMetadataFileEnabled(enabled: Boolean)

    fun setWriteTranscriptSidecarEnabled(enabled: Boolean)

    fun setRetentionLinked(linked: Boolean)

    fun setRetentionLocalDays(days: Int)

    fun setRetentionDriveDays(days: Int)

    fun setRetentionTimeHour(hour: Int)

    fun setRetentionTimeMinute(minute: Int)

    /** 0 turns the cap off. */
    fun setStorageCapBytes(bytes: Long)

    // ── App ────────────────────────────────────────────────────────────────────────────────

    fun setThemeMode(mode: AppPreferences.ThemeMode)

    fun setDynamicColorEnabled(enabled: Boolean)

    /** A BCP 47 tag; empty follows the system language. */
    fun setAppLanguage(languageCode: String)

    fun setShowToastsEnabled(enabled: Boolean)

    fun setVibrationEnabled(enabled: Boolean)

    fun setUpdateCheckEnabled(enabled: Boolean)

    // ── Help and about ─────────────────────────────────────────────────────────────────────

    /** Turns debug logging on or off, with its ongoing notification. */
    fun setLoggingEnabled(enabled: Boolean)

    /** Test switch: connect to adb without the mDNS lookup. */
    fun setSkipMdnsConnectForTest(enabled: Boolean)

    /** Test switch: route the adb connection over Wi-Fi. */
    fun setForceWifiRouteForTest(enabled: Boolean)

    /** "Version <name> (<code>)". */
    fun getAppVersion(): String

    // ── Backup of the settings ─────────────────────────────────────────────────────────────

    /** The exported settings as JSON. */
    fun exportSettingsJson(): String

    /** Replaces the settings from [json]: how many were applied, or a negative number on failure. */
    fun importSettings(json: String): Int

    /** Makes the rows read the stored settings again. */
    fun refreshSettings()
}
