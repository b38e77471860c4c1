package com.cyremex.callvault.ui.viewmodels

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.system.storage.SyncScheduler
import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.transcription.model.ModelDownloadWorker
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.transcription.model.ModelTransferWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The setup wizard's writes. Each one goes to [AppPreferences], starts what the setting drives
 * (the Drive sweep, a model download or import), and bumps [updateTrigger], which the wizard's
 * steps key their cached reads on. [finish] marks the wizard done.
 */
class WizardViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext

    val preferences: AppPreferences = AppPreferences(appContext)

    private val _updateTrigger = MutableStateFlow(0)

    /** Changes after every write; the steps re-read their settings when it does. */
    val updateTrigger: StateFlow<Int> = _updateTrigger.asStateFlow()

    private fun refresh() {
        _updateTrigger.value += 1
    }

    /** Stores through [write], then refreshes. */
    private inline fun update(write: AppPreferences.() -> Unit) {
        preferences.write()
        refresh()
    }

    /** Stores through [write], then reschedules the Drive sweep, which reads these settings. */
    private inline fun updateSync(write: AppPreferences.() -> Unit) {
        update(write)
        SyncScheduler.apply(appContext)
    }

    /** Marks the wizard done; onboarding then goes on to Home. */
    fun finish() = update { wizardCompleted = true }

    // ── Storage ────────────────────────────────────────────────────────────────────────────

    fun setRecordingFolderUri(uri: Uri) = update { recordingFolderUri = uri }

    fun setDriveFolderUri(uri: Uri) = updateSync { driveFolderUri = uri }

    fun setStorageTarget(target: StorageTarget) = updateSync { storageTarget = target }

    fun setSyncScheduleMode(mode: SyncScheduleMode) = updateSync { syncScheduleMode = mode }

    fun setSyncTimeHour(hour: Int) = updateSync { syncTimeHour = hour }

    fun setSyncTimeMinute(minute: Int) = updateSync { syncTimeMinute = minute }

    fun setSyncDayOfWeek(day: Int) = updateSync { syncDayOfWeek = day }

    // ── Calls to record ────────────────────────────────────────────────────────────────────

    fun setCarrierRecording(enabled: Boolean) = update { isCarrierRecordingEnabled = enabled }

    fun setAutoRecordIncoming(enabled: Boolean) = update { isAutoRecordIncomingEnabled = enabled }

    fun setAutoRecordOutgoing(enabled: Boolean) = update { isAutoRecordOutgoingEnabled = enabled }

    /** On asks after each call whether to keep the recording; off keeps it. */
    fun setAfterCallAsk(enabled: Boolean) = update {
        afterCallMode = if (enabled) AppPreferences.AfterCallMode.ASK else AppPreferences.AfterCallMode.KEEP
    }

    // ── Sound and file names ───────────────────────────────────────────────────────────────

    fun setAudioCodec(codec: String) = update { audioCodec = codec }

    fun setAudioBitRate(bitRate: Int) = update { audioBitRate = bitRate }

    fun setFileNameTemplate(template: String) = update { fileNameTemplate = template }

    // ── On-device models ───────────────────────────────────────────────────────────────────

    fun downloadModel(model: DownloadableModel, network: DownloadNetwork) {
        ModelDownloadWorker.enqueue(appContext, model, network)
        refresh()
    }

    fun cancelModelDownload(model: DownloadableModel) {
        ModelDownloadWorker.cancel(appContext, model)
        refresh()
    }

    fun deleteModel(model: DownloadableModel) {
        // Deleting waits for a running writer of the same model, so it runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            ModelRepository.delete(appContext, model)
            refresh()
        }
    }

    fun importModel(model: DownloadableModel, source: Uri) {
        ModelTransferWorker.enqueueImport(appContext, model, source)
        refresh()
    }

    fun cancelModelImport(model: DownloadableModel) {
        ModelTransferWorker.cancelImport(appContext, model)
        refresh()
    }
}
