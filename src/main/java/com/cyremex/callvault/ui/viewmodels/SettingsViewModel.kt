/*
 * Holds the settings screen's state and carries out every SettingsActions call against one
 * AppPreferences instance. A setter writes its value through the update helper, which then bumps
 * the trigger counter. The updateSchedule, updateSync and updateCleanup helpers wrap update and,
 * after the write, re-apply the transcription, sync or retention scheduler, so that each scheduler
 * reads the value just stored. Model actions enqueue or cancel the download and transfer workers,
 * then refresh. Deletes run on an IO coroutine in viewModelScope and refresh when they finish, so
 * the rows may see the old state briefly.
 */
package com.cyremex.callvault.ui.viewmodels

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyremex.callvault.BuildConfig
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.data.TranscriptionMode
import com.cyremex.callvault.services.debug.DebugNotificationHelper
import com.cyremex.callvault.summary.SummaryModel
import com.cyremex.callvault.system.storage.HideRecordings
import com.cyremex.callvault.system.storage.RetentionScheduler
import com.cyremex.callvault.system.storage.SyncScheduler
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.transcription.model.ModelDownloadWorker
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.transcription.model.ModelTransferWorker
import com.cyremex.callvault.transcription.model.TranscriptionModel
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The settings screen's state holder and its [SettingsActions]. Every write goes to
 * [AppPreferences], starts what the setting drives, and bumps [updateTrigger], which the rows key
 * their cached reads on.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application), SettingsActions {

    /**
     * The application context, not an activity, so the ViewModel holds nothing tied to a screen.
     * Workers, schedulers and the logger all receive this one.
     */
    private val appContext: Context = application.applicationContext

    /** The settings. The JVM getter is named `preferences` so [getPreferences] can stand beside it. */
    @get:JvmName("preferences")
    val preferences: AppPreferences = AppPreferences(appContext)

    /**
     * A counter, not a settings snapshot: StateFlow drops a value equal to the current one, so
     * each refresh must produce a new number (0, then 1, then 2...) for the rows to notice.
     */
    private val _updateTrigger = MutableStateFlow(0)

    /** Changes after every write; the rows re-read their settings when it does. */
    val updateTrigger: StateFlow<Int> = _updateTrigger.asStateFlow()

    /**
     * Returns the same instance as the property, for callers that want a method call.
     */
    fun getPreferences(): AppPreferences = preferences

    /** Makes every reader of [updateTrigger] read the settings again. */
    fun refresh() {
        // Only the change matters, not the number itself. Even a wrap past Int.MAX_VALUE gives a
        // value that differs from the one before.
        _updateTrigger.value += 1
    }

    /**
     * The interface name for refresh, used by rows after they write outside this class.
     */
    override fun refreshSettings() = refresh()

    /** Stores through [write], then refreshes. */
    private inline fun update(write: AppPreferences.() -> Unit) {
        // The lambda runs with preferences as its receiver, so bare names like transcriptionMode
        // inside it are AppPreferences properties. Being inline, it creates no lambda object per
        // call.
        preferences.write()
        // Refresh comes after the write, so rows that re-read on the new trigger value get the
        // stored setting.
        refresh()
    }

    // ── On-device models ───────────────────────────────────────────────────────────────────

    override fun downloadTranscriptionModel(model: TranscriptionModel, network: DownloadNetwork) {
        // Refreshing here lets the row re-read the model's state right after queuing, without
        // waiting for the worker to start.
        ModelDownloadWorker.enqueue(appContext, model, network)
        refresh()
    }

    override fun cancelTranscriptionModelDownload(model: TranscriptionModel) {
        ModelDownloadWorker.cancel(appContext, model)
        refresh()
    }

    override fun deleteTranscriptionModel(model: TranscriptionModel) {
        // Deleting waits for a running writer of the same model, so it runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // The refresh runs on the IO thread once the delete returns. A MutableStateFlow value
            // may be set from any thread.
            ModelRepository.delete(appContext, model)
            refresh()
        }
    }

    override fun downloadSummaryModel(model: SummaryModel, network: DownloadNetwork) {
        ModelDownloadWorker.enqueue(appContext, model, network)
        refresh()
    }

    override fun cancelSummaryModelDownload(model: SummaryModel) {
        ModelDownloadWorker.cancel(appContext, model)
        refresh()
    }

    override fun deleteSummaryModel(model: SummaryModel) {
        // Deleting waits for a running writer of the same model, so it runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            ModelRepository.delete(appContext, model)
            refresh()
        }
    }

    /**
     * The backup is queued as work against the user-picked document. Its progress is read by the
     * rows, not returned here.
     */
    override fun backUpModel(model: DownloadableModel, target: Uri) {
        ModelTransferWorker.enqueueBackup(appContext, model, target)
        refresh()
    }

    override fun cancelModelBackup(model: DownloadableModel) {
        ModelTransferWorker.cancelBackup(appContext, model)
        refresh()
    }

    /**
     * The counterpart of backUpModel: the chosen file is copied in by ModelTransferWorker instead
     * of being downloaded.
     */
    override fun importModel(model: DownloadableModel, source: Uri) {
        ModelTransferWorker.enqueueImport(appContext, model, source)
        refresh()
    }

    override fun cancelModelImport(model: DownloadableModel) {
        ModelTransferWorker.cancelImport(appContext, model)
        refresh()
    }

    // ── Transcription ──────────────────────────────────────────────────────────────────────

    /** Stores through [write], then reschedules the nightly batch, which reads these settings. */
    private inline fun updateSchedule(write: AppPreferences.() -> Unit) {
        // The write must come first, because TranscriptionScheduler.apply reads the settings to
        // build the batch.
        update(write)
        TranscriptionScheduler.apply(appContext)
    }

    override fun setTranscriptionMode(mode: TranscriptionMode) = updateSchedule { transcriptionMode = mode }

    override fun setTranscriptionHour(hour: Int) = updateSchedule { transcriptionHour = hour }

    override fun setTranscriptionMinute(minute: Int) = updateSchedule { transcriptionMinute = minute }

    override fun setTranscriptionRequiresCharging(required: Boolean) =
        updateSchedule { transcriptionRequiresCharging = required }

    /**
     * The batch limit, the confirm and ask-language switches and the model id are stored without
     * rescheduling. Only mode, time, charging, service and mobile data go through updateSchedule.
     */
    override fun setTranscriptionBatchLimit(limit: Int) = update { transcriptionBatchLimit = limit }

    override fun setTranscriptionConfirmBeforeRun(confirm: Boolean) = update { transcriptionConfirmBeforeRun = confirm }

    override fun setTranscriptionAskLanguage(ask: Boolean) = update { transcriptionAskLanguage = ask }

    override fun setTranscriptionModelId(id: String) = update { transcriptionModelId = id }

    // The batch's network constraint follows the service and the mobile-data switch.
    override fun setTranscriptionService(service: TranscriptionService) = updateSchedule { transcriptionService = service }

    override fun setTranscriptionCloudMobileData(allowed: Boolean) =
        updateSchedule { transcriptionCloudMobileData = allowed }

    /**
     * Null is stored as is, meaning detect the language.
     */
    override fun setTranscriptionLanguage(language: String?) = update { transcriptionLanguage = language }

    // ── Calls to record and to skip ────────────────────────────────────────────────────────

    override fun setCarrierRecording(enabled: Boolean) = update { isCarrierRecordingEnabled = enabled }

    override fun setAutoRecordIncoming(enabled: Boolean) = update { isAutoRecordIncomingEnabled = enabled }

    override fun setAutoRecordOutgoing(enabled: Boolean) = update { isAutoRecordOutgoingEnabled = enabled }

    override fun setRecordFromAnswer(enabled: Boolean) = update { isRecordFromAnswerEnabled = enabled }

    override fun setIgnoreAnonymousIncoming(enabled: Boolean) = update { isIgnoreAnonymousIncomingEnabled = enabled }

    override fun setIgnoreCrossCountryIncoming(enabled: Boolean) =
        update { isIgnoreCrossCountryIncomingEnabled = enabled }

    override fun setIgnoreCrossCountryOutgoing(enabled: Boolean) =
        update { isIgnoreCrossCountryOutgoingEnabled = enabled }

    override fun setIgnoreContactsModeIncoming(modeEnum: AppPreferences.IgnoreContactsMode) =
        update { ignoreContactsModeIncoming = modeEnum }

    override fun setIgnoreContactsModeOutgoing(modeEnum: AppPreferences.IgnoreContactsMode) =
        update { ignoreContactsModeOutgoing = modeEnum }

    override fun setMinDurationSeconds(seconds: Int) = update { minDurationSeconds = seconds }

    // ── Sound and names ────────────────────────────────────────────────────────────────────

    override fun setAudioSource(source: String) = update { audioSource = source }

    override fun setAudioCodec(codec: String) = update { audioCodec = codec }

    override fun setAudioBitRate(bitRate: Int) = update { audioBitRate = bitRate }

    override fun setRecordStereoEnabled(enabled: Boolean) = update { recordStereo = enabled }

    override fun setFileNameTemplate(template: String) = update { fileNameTemplate = template }

    override fun setShowSimLabelEnabled(enabled: Boolean) = update { setShowSimLabelEnabled(enabled) }

    // ── Save and sync, cleaning up ─────────────────────────────────────────────────────────

    /** Stores through [write], then reschedules the Drive sweep, which reads these settings. */
    private inline fun updateSync(write: AppPreferences.() -> Unit) {
        update(write)
        SyncScheduler.apply(appContext)
    }

    override fun setStorageTarget(target: StorageTarget) = updateSync { storageTarget = target }

    /**
     * Passing null clears the Drive folder. The sweep is still rescheduled, so it sees that the
     * folder is gone.
     */
    override fun setDriveFolderUri(uri: Uri?) = updateSync { driveFolderUri = uri }

    override fun setSyncScheduleMode(mode: SyncScheduleMode) = updateSync { syncScheduleMode = mode }

    override fun setSyncTimeHour(hour: Int) = updateSync { syncTimeHour = hour }

    override fun setSyncTimeMinute(minute: Int) = updateSync { syncTimeMinute = minute }

    /**
     * Expects a java.util.Calendar constant; the value is stored without a range check.
     */
    override fun setSyncDayOfWeek(day: Int) = updateSync { syncDayOfWeek = day }

    override fun setHideRecordingsEnabled(enabled: Boolean) {
        // The flag is stored first, so HideRecordings reads the new value when it adds or removes
        // the marker.
        update { isHideRecordingsEnabled = enabled }
        // Creates or removes the .nomedia marker in the recording folder.
        HideRecordings.applyAsync(appContext)
    }

    override fun setWriteMetadataFileEnabled(enabled: Boolean) = update { isWriteMetadataFileEnabled = enabled }

    override fun setWriteTranscriptSidecarEnabled(enabled: Boolean) =
        update { isWriteTranscriptSidecarEnabled = enabled }

    /**
     * Only the link between the two retention values is stored here. The clean-up is not
     * rescheduled until a day count or time changes.
     */
    override fun setRetentionLinked(linked: Boolean) = update { isRetentionLinked = linked }

    /** Stores through [write], then reschedules the clean-up, which reads these settings. */
    private inline fun updateCleanup(write: AppPreferences.() -> Unit) {
        // As with the other helpers, the write comes before RetentionScheduler.apply so the
        // scheduler reads the new values.
        update(write)
        RetentionScheduler.apply(appContext)
    }

    override fun setRetentionLocalDays(days: Int) = updateCleanup { retentionLocalDays = days }

    override fun setRetentionDriveDays(days: Int) = updateCleanup { retentionDriveDays = days }

    override fun setRetentionTimeHour(hour: Int) = updateCleanup { retentionTimeHour = hour }

    override fun setRetentionTimeMinute(minute: Int) = updateCleanup { retentionTimeMinute = minute }

    /**
     * A value of 0 turns the cap off; the clean-up is rescheduled either way.
     */
    override fun setStorageCapBytes(bytes: Long) = updateCleanup { storageCapBytes = bytes }

    // ── App ────────────────────────────────────────────────────────────────────────────────

    override fun setThemeMode(mode: AppPreferences.ThemeMode) = update { themeMode = mode }

    override fun setDynamicColorEnabled(enabled: Boolean) = update { isDynamicColorEnabled = enabled }

    override fun setAppLanguage(languageCode: String) {
        // On Android 13+ the platform stores the choice and recreates the activities in the new
        // language; AppCompat would hand it on only through an AppCompat activity, which
        // MainActivity is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If the LocaleManager service is null, nothing changes and the refresh below still
            // runs. An empty tag gives an empty LocaleList, which goes back to the system
            // language. The choice is kept by the platform or AppCompat, not written to
            // AppPreferences.
            getApplication<Application>().getSystemService(LocaleManager::class.java)?.applicationLocales =
                LocaleList.forLanguageTags(languageCode)
        } else AppCompatDelegate.setApplicationLocales(
            if (languageCode.isEmpty()) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(languageCode),
        )
        // No update() here because nothing goes to AppPreferences. The rows are still told to
        // re-read the current language.
        refresh()
    }

    override fun setShowToastsEnabled(enabled: Boolean) = update { isShowToastsEnabled = enabled }

    override fun setVibrationEnabled(enabled: Boolean) = update { isVibrationEnabled = enabled }

    override fun setUpdateCheckEnabled(enabled: Boolean) = update { isUpdateCheckEnabled = enabled }

    // ── Help and about ─────────────────────────────────────────────────────────────────────

    override fun setLoggingEnabled(enabled: Boolean) {
        // When turning off, this line is logged before the flag is stored, while AppLogger still
        // reads logging as on, so the log file records the switch. When turning on, the line after
        // the write does the same.
        if (!enabled) AppLogger.i(TAG, "Debug logging turned off")
        update { isLoggingEnabled = enabled }
        if (enabled) AppLogger.i(TAG, "Debug logging turned on")
        // Shows or clears the ongoing "debug logging is on" notification.
        DebugNotificationHelper.sync(appContext)
    }

    override fun setSkipMdnsConnectForTest(enabled: Boolean) = update { isDebugSkipMdnsConnect = enabled }

    override fun setForceWifiRouteForTest(enabled: Boolean) = update { setDebugForceWifiRoute(enabled) }

    /**
     * Built from BuildConfig, e.g. "Version 1.4 (14)" for name 1.4 and code 14.
     */
    override fun getAppVersion(): String = "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    // ── Backup of the settings ─────────────────────────────────────────────────────────────

    override fun exportSettingsJson(): String = preferences.toJson()

    override fun importSettings(json: String): Int {
        val applied = preferences.importJson(json)
        // A negative count means the import failed, so no scheduler runs. A result of 0 still
        // counts as success and re-applies everything.
        if (applied >= 0) {
            // The imported values drive the same work as the rows' own writes.
            SyncScheduler.apply(appContext)
            RetentionScheduler.apply(appContext)
            TranscriptionScheduler.apply(appContext)
            HideRecordings.applyAsync(appContext)
        }
        // Refreshes even after a failed import, so the rows show whatever is now stored.
        refresh()
        return applied
    }

    private companion object {
        /**
         * The tag this class passes to AppLogger.
         */
        const val TAG = "CV:Settings"
    }
}
