package com.cyremex.callvault.ui.viewmodels

import android.app.Application
import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.data.calls.CallHistory
import com.cyremex.callvault.data.calls.CallKind
import com.cyremex.callvault.data.calls.PhoneCall
import com.cyremex.callvault.data.calls.PhoneCallReader
import com.cyremex.callvault.data.health.CallLogEntry
import com.cyremex.callvault.data.health.SetupHealth
import com.cyremex.callvault.data.health.SetupHealthStore
import com.cyremex.callvault.data.recordings.DeleteScope
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.transcripts.FavouriteRepository
import com.cyremex.callvault.data.transcripts.onceTranscriptsExist
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.DeveloperOptions
import com.cyremex.callvault.integrations.adb.PairingLoss
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.server.ShizukuBackend
import com.cyremex.callvault.services.recording.DaemonKeepAliveService
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.utils.AppLogger
import java.text.Collator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home's state: the recordings and the call log they are matched against, the recorder's
 * status and the setup health, favourites and tags, the list's filters and sort, the update
 * banner, and the one [RecordingPlaybackController] that every player on Home shares.
 *
 * The list is loaded by [refresh] (on open, on resume, after every change) and reloaded
 * quietly whenever the recordings catalog changes. The screen acts through the extension
 * functions beside this file (merge, un-merge, recording switch, rescan, delete...).
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /** What the recorder is doing, as Home's hero card shows it. */
    enum class HomeStatus {
        READY,
        STARTING,
        STOPPED,
        NO_FOLDER,
        NOT_PAIRED,
        PAIRING_LOST,
        DEV_OPTIONS_OFF,
        SHIZUKU_NEEDED,
        RECOVERY_STUCK,

        /** After an app update the secure-settings grant did not survive and could not be healed. */
        UPDATE_REGRANT_NEEDED;

        /** Calls will be recorded. */
        val isReady: Boolean get() = this == READY
    }

    /** The orders the recordings list can be sorted in. */
    enum class Sort { NEWEST, OLDEST, LONGEST, NAME }

    /** Which copies a recording must have to be listed. */
    enum class SourceFilter { ALL, LOCAL, DRIVE }

    data class HomeUiState(
        val isLoading: Boolean = true,
        val isRefreshing: Boolean = false,
        val recordings: List<RecordingsRepository.RecordingItem> = emptyList(),
        /** The call log, newest first (empty without READ_CALL_LOG). */
        val calls: List<PhoneCall> = emptyList(),
        val callLogReadable: Boolean = true,
        /** SIM labels of the calls, keyed by their start. */
        val callSimLabels: Map<Long, String> = emptyMap(),
        val status: HomeStatus = HomeStatus.STARTING,
        val recordingState: RecordingState = RecordingState.ACTIVE,
        val setupHealth: SetupHealth = SetupHealth.Unverified,
        val favouriteKeys: Set<String> = emptySet(),
        val favouritesOnly: Boolean = false,
        /** Tags of each recording, by display name. */
        val recordingTags: Map<String, Set<String>> = emptyMap(),
        val tagFilter: String? = null,
        val callFilter: CallHistory.Filter = CallHistory.Filter.ALL,
        val sort: Sort = Sort.NEWEST,
        val directionFilter: RecordingDirection? = null,
        val sourceFilter: SourceFilter = SourceFilter.ALL,
        /** Merged recordings and how many parts each holds. */
        val mergedParts: Map<String, Int> = emptyMap(),
        val installInProgress: Boolean = false,
        val installProgressPercent: Int = -1,
        val availableUpdateTag: String? = null,
        /** The update the pop-up offers in this session, or null once it was answered. */
        val updatePopupSessionTag: String? = null,
    ) {
        /** The name a recording sorts under: the contact, then the number, then the file name. */
        fun sortName(item: RecordingsRepository.RecordingItem): String =
            (item.contactName ?: item.number ?: item.displayName).trim()

        /** Whether any filter that only recordings can pass is set. */
        val recordingFilterActive: Boolean
            get() = favouritesOnly || tagFilter != null || directionFilter != null || sourceFilter != SourceFilter.ALL

        /** Every tag in use, the most used first and ties by name. */
        val tagsByUse: List<String>
            get() = SourceGrouping(recordingTags.values.flatten()).eachCount().entries
                .sortedWith(KeyTieBreakComparator(valueDescending, naturalOrder()))
                .map { it.key }

        /** The recordings the filters let through, in the chosen order. */
        fun visibleRecordings(): List<RecordingsRepository.RecordingItem> {
            val passing = recordings.filter { item ->
                (!favouritesOnly || item.displayName in favouriteKeys) &&
                    (tagFilter == null || tagFilter in recordingTags[item.displayName].orEmpty()) &&
                    (directionFilter == null || item.direction == directionFilter) &&
                    when (sourceFilter) {
                        SourceFilter.ALL -> true
                        SourceFilter.LOCAL -> item.localUri != null
                        SourceFilter.DRIVE -> item.driveUri != null
                    }
            }
            return passing.sortedWith(comparator())
        }

        /**
         * The rows of the list. Newest first with no recording-only filter, the call log is
         * woven in (each call a recording absorbed, each other call a row of its own) and
         * [callFilter] applies; otherwise only the recordings are listed, in the chosen order.
         */
        fun entries(): List<CallHistory.Entry> {
            val visible = visibleRecordings()
            if (sort != Sort.NEWEST || recordingFilterActive) {
                return visible.map { CallHistory.Entry.Recorded(it, it.startedAtMillis ?: it.lastModified, null) }
            }
            val all = CallHistory.build(
                calls = calls,
                recordings = visible,
                startOf = { it.startedAtMillis },
                isPhoneCall = { it.voipApp == null },
            )
            return CallHistory.filter(all, callFilter)
        }

        private fun comparator(): Comparator<RecordingsRepository.RecordingItem> = when (sort) {
            Sort.NEWEST -> StartedAtComparator().reversed()
            Sort.OLDEST -> StartedAtComparator()
            Sort.LONGEST -> DurationDescendingComparator()
            Sort.NAME -> {
                val collator = Collator.getInstance()
                SortNameComparator(Comparator { a, b -> collator.compare(a, b) }, this)
            }
        }
    }

    val appContext: Context = application.applicationContext
    val preferences = AppPreferences(appContext)

    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /** The player every row, the full player and the clip screen share. */
    val playback = RecordingPlaybackController(appContext, viewModelScope)

    /** The last URI whose playback error was checked for a deleted file. */
    var lastHandledErrorUri: Uri? = null

    /** When recording was last switched on, for the wait on the recorder. */
    var recordingTurnedOnAt: Long = 0L

    // The update the pop-up was answered for in this session.
    private var popupAnsweredTag: String? = null
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            // The first emission is the catalog as it is now; the first load reads it anyway.
            HomeViewModelCatalogMap(RecordingDatabase.get(appContext).recordingDao().observeCopies())
                .drop(1)
                .collect(HomeViewModelCatalogCollector(this@HomeViewModel))
        }
        viewModelScope.launch { FavouriteRepository.all(appContext).collect(FavouritesCollector<Unit>(this@HomeViewModel)) }
        viewModelScope.launch {
            appContext.onceTranscriptsExist(emptyMap()) { db ->
                db.tagDao().observeAllAssignments().map { rows ->
                    rows.groupBy({ it.displayName }, { it.tag }).mapValues { it.value.toSet() }
                }
            }.collect(TagsCollector<Unit>(this@HomeViewModel))
        }
        viewModelScope.launch {
            WorkManager.getInstance(appContext).getWorkInfosForUniqueWorkFlow(INSTALL_WORK)
                .collect(InstallWorkCollector<Unit>(this@HomeViewModel))
        }
        viewModelScope.launch { playback.state.collect(PlaybackErrorCollector<Unit>(this@HomeViewModel)) }
        viewModelScope.launch {
            flow {
                while (true) {
                    emit(DaemonKeepAliveService.isRecoveryStuck())
                    delay(RECOVERY_POLL_MS)
                }
            }.distinctUntilChanged().flowOn(Dispatchers.Default)
                .collect(RecoveryStateCollector<Unit>(this@HomeViewModel))
        }
        refresh()
    }

    /** Reloads everything: status, recordings, calls, health. */
    fun refresh() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch { load(quiet = false) }
    }

    /** Reloads the list without showing the loading state (the catalog changed). */
    suspend fun reloadListQuietly() {
        load(quiet = true)
    }

    /**
     * Pull-to-refresh: rescans the recording folder, repairs Drive references and forgets what
     * is gone, then reloads.
     */
    fun pullToRefresh() {
        if (_uiState.value.isRefreshing) return
        _uiState.update { it.copy(isRefreshing = true) }
        viewModelScope.launch {
            val drive = async(Dispatchers.IO) { driveCheck(appContext) }
            val rescan = runCatching { withContext(Dispatchers.IO) { rescanDeviceFolders() } }
                .onFailure { AppLogger.w(TAG, "Rescan failed: ${it.message}") }
                .getOrNull()
            val forgotten = awaitDriveCheck(drive).getOrNull()
            AppLogger.i(TAG, "Refreshed: ${rescan?.added ?: 0} added, ${(rescan?.forgotten ?: 0) + (forgotten ?: 0)} forgotten")
            load(quiet = true)
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    private suspend fun load(quiet: Boolean) {
        if (!quiet) _uiState.update { it.copy(isLoading = it.recordings.isEmpty()) }
        val status = withContext(Dispatchers.IO) { statusWithHeal() }
        _uiState.update {
            it.copy(
                status = status,
                recordingState = preferences.recordingState,
                availableUpdateTag = preferences.availableUpdateTag,
                updatePopupSessionTag = updatePopupTag(),
            )
        }
        val recordings = withContext(Dispatchers.IO) {
            runCatching { forgetDeletedIfDue(appContext) }
            HomeViewModelListRecordings(this@HomeViewModel).run()
        }
        val (calls, simLabels) = withContext(Dispatchers.IO) {
            loadCallsWithSimLabels(appContext, preferences.isShowSimLabelEnabled())
        }
        val merged = withContext(Dispatchers.IO) {
            runCatching {
                val dao = RecordingDatabase.get(appContext).mergePartDao()
                dao.allMergedNames().distinct().associateWith { dao.partsOf(it).size }
            }.getOrDefault(emptyMap())
        }
        _uiState.update {
            it.copy(
                isLoading = false,
                recordings = recordings,
                calls = calls,
                callLogReadable = PermissionChecks.hasCallLogPermission(appContext),
                callSimLabels = simLabels,
                mergedParts = merged,
            )
        }
        val health = withContext(Dispatchers.IO) { startListHealth(status) }
        _uiState.update { it.copy(setupHealth = health) }
    }

    /** [computeStatus], after one try to heal a secure-settings grant an update took away. */
    private suspend fun statusWithHeal(): HomeStatus {
        val status = computeStatus()
        if (status != HomeStatus.UPDATE_REGRANT_NEEDED) return status
        return if (healWriteSecureSettings(appContext)) computeStatus() else status
    }

    /** The recorder's status from the settings, the grants and the recorder connection. */
    fun computeStatus(): HomeStatus {
        if (preferences.recordingState == RecordingState.STOPPED) return HomeStatus.STOPPED
        if (preferences.recordingFolderUri == null) return HomeStatus.NO_FOLDER
        if (preferences.privilegedMode.needsShizuku) {
            if (!runCatching { ShizukuBackend.isRunning() && ShizukuBackend.hasPermission() }.getOrDefault(false)) {
                return HomeStatus.SHIZUKU_NEEDED
            }
        } else {
            if (!DeveloperOptions.isEnabled(appContext)) return HomeStatus.DEV_OPTIONS_OFF
            if (PairingLoss.isLost(appContext)) return HomeStatus.PAIRING_LOST
            if (!AdbShell.hasWriteSecureSettings(appContext)) {
                // Never connected: pairing is still to be done. Connected before: the grant is gone.
                return if (preferences.lastAdbConnectPort == null) HomeStatus.NOT_PAIRED else HomeStatus.UPDATE_REGRANT_NEEDED
            }
        }
        if (DaemonKeepAliveService.isRecoveryStuck()) return HomeStatus.RECOVERY_STUCK
        return if (RecorderConnection.isConnected()) HomeStatus.READY else HomeStatus.STARTING
    }

    /**
     * Sweeps the call log for calls no capture accounts for (only while the recorder is ready,
     * so a stopped recorder does not count its calls as missed) and reads the health verdict.
     */
    suspend fun sweepSetupHealth(isReady: Boolean): SetupHealth {
        if (isReady) {
            runCatching {
                val store = SetupHealthStore(appContext)
                val entries = PhoneCallReader.since(appContext, store.read().watermark, CALL_LIMIT)
                    .filter { it.kind == CallKind.INCOMING || it.kind == CallKind.OUTGOING }
                    .map { CallLogEntry(it.startedAt, it.durationSeconds, it.kind == CallKind.INCOMING, it.cachedName ?: it.number) }
                store.sweep(entries, preferences.isAutoRecordIncomingEnabled, preferences.isAutoRecordOutgoingEnabled)
            }.onFailure { AppLogger.w(TAG, "Health sweep failed: ${it.message}") }
        }
        return readSetupHealth(appContext) ?: SetupHealth.Unverified
    }

    /** The update the pop-up offers this session: the available one, unless already answered. */
    fun updatePopupTag(): String? = preferences.availableUpdateTag?.takeIf { it != popupAnsweredTag }

    /** The pop-up was answered (either way); it does not come back this session. */
    fun answerUpdatePopup() {
        popupAnsweredTag = preferences.availableUpdateTag
        _uiState.update { it.copy(updatePopupSessionTag = null) }
    }

    /** Prunes the catalog row of [uri] when its file was deleted outside the app. */
    fun pruneIfMissing(uri: Uri) {
        viewModelScope.launch { pruneStaleRecording(uri) }
    }

    /** The parts a merged recording was made of, as "time · length" labels. */
    suspend fun mergedPartLabels(displayName: String): List<String> = withContext(Dispatchers.IO) {
        runCatching {
            RecordingDatabase.get(appContext).mergePartDao().partsOf(displayName).sortedBy { it.position }.map { part ->
                val at = RecordingsRepository.parseName(part.displayName).startedAtMillis
                    ?: part.fileLastModified.takeIf { it > 0 }
                val time = at?.let { DateUtils.formatDateTime(appContext, it, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE) }
                val length = DateUtils.formatElapsedTime(part.durationUs / 1_000_000L)
                listOfNotNull(time, length).joinToString(" · ")
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Other recordings of the same call as [item]: the same person (contact or number) or
     * the same app, started within [MERGE_WINDOW_MS] of it. Oldest first.
     */
    fun mergeCandidates(item: RecordingsRepository.RecordingItem): List<RecordingsRepository.RecordingItem> {
        val at = item.startedAtMillis ?: return emptyList()
        val who = item.number ?: item.contactName ?: item.voipApp
        return _uiState.value.recordings.filter { other ->
            val otherAt = other.startedAtMillis
            other.displayName != item.displayName && otherAt != null &&
                kotlin.math.abs(otherAt - at) <= MERGE_WINDOW_MS &&
                (other.number ?: other.contactName ?: other.voipApp) == who
        }.sortedBy { it.startedAtMillis }
    }

    fun setCallFilter(filter: CallHistory.Filter) = _uiState.update { it.copy(callFilter = filter) }

    fun setSort(sort: Sort) = _uiState.update { it.copy(sort = sort) }

    fun setFavouritesOnly(on: Boolean) = _uiState.update { it.copy(favouritesOnly = on) }

    fun setTagFilter(tag: String?) = _uiState.update { it.copy(tagFilter = tag) }

    fun setDirectionFilter(direction: RecordingDirection?) = _uiState.update { it.copy(directionFilter = direction) }

    fun setSourceFilter(source: SourceFilter) = _uiState.update { it.copy(sourceFilter = source) }

    /**
     * Deletes [items] from [scope]: the phone copy, the Drive copy, or the whole recording with
     * its sidecars. Playback of a deleted recording stops first.
     */
    fun delete(items: List<RecordingsRepository.RecordingItem>, scope: DeleteScope, onDone: () -> Unit = {}) {
        val active = playback.state.value.activeUri
        if (items.any { it.uri == active || it.localUri == active || it.driveUri == active }) playback.stop()
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                for (item in items) {
                    val bothCopies = item.localUri != null && item.driveUri != null
                    when {
                        scope == DeleteScope.BOTH || !bothCopies -> deleteRecordingItem(appContext, item)
                        else -> {
                            val uri = if (scope == DeleteScope.DEVICE) item.localUri!! else item.driveUri!!
                            deleteUriFile(appContext, uri)
                            RecordingCatalog.removeCopyByUri(appContext, uri)
                        }
                    }
                }
            }
            refresh()
            onDone()
        }
    }

    override fun onCleared() {
        playback.release()
        super.onCleared()
    }

    private companion object {
        const val TAG = "CV:HomeViewModel"

        /** The unique work of an update install, whose progress the banner shows. */
        const val INSTALL_WORK = "update_install"

        const val CALL_LIMIT = 500
        const val RECOVERY_POLL_MS = 5_000L
        val MERGE_WINDOW_MS = 2 * DateUtils.HOUR_IN_MILLIS
    }
}

/** Counts, largest first, for entries keyed by a tag. */
@Suppress("UNCHECKED_CAST")
private val valueDescending = ValueDescendingComparator() as Comparator<Map.Entry<String, *>>
