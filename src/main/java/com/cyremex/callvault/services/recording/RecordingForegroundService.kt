/*
 * Runs one carrier-call recording per service run. onStartCommand asks RecordingCommandPolicy how
 * to treat the action and, when told to, goes foreground with a standby or recording notice that
 * RecordingNoticePolicy picks. Start and stop then run on an IO coroutine scope under one mutex,
 * so a stop cannot cut into a start that is still setting up. startRecording creates the document
 * in the chosen SAF folder, starts an AudioRecordingEngine and keeps both in session;
 * stopRecording takes the session, stops the engine and runs StopRecordingSessionAction, and
 * finish then drops the foreground notice and stops the service. routeFinalRecording and the two
 * call-log lookups work from a file URI, a start time or the call log, not from session.
 */
package com.cyremex.callvault.services.recording

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.CallLog
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.telephony.PhoneNumberUtils
import androidx.documentfile.provider.DocumentFile
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.ModeCapability
import com.cyremex.callvault.data.health.CallOutcome
import com.cyremex.callvault.data.health.CallOutcomes
import com.cyremex.callvault.data.health.SetupFingerprint
import com.cyremex.callvault.data.health.SetupHealthStore
import com.cyremex.callvault.data.health.record
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.data.recordings.RecordingMetadata
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioSource
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.server.StereoBitRate
import com.cyremex.callvault.services.call.CallSessionManager
import com.cyremex.callvault.services.recording.aftercall.AfterCallDecision
import com.cyremex.callvault.system.diagnostics.CallEndLog
import com.cyremex.callvault.system.interop.MetadataSidecar
import com.cyremex.callvault.system.storage.MinDurationPolicy
import com.cyremex.callvault.system.storage.SafHelper
import com.cyremex.callvault.system.storage.StorageRouter
import com.cyremex.callvault.transcription.AudioDecoder
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.utils.AppLogger
import com.cyremex.callvault.utils.FILE_NAME_TEMPLATE_PRESETS
import com.cyremex.callvault.utils.HonorCallStart
import com.cyremex.callvault.utils.RecordingFileNameFormatter
import com.cyremex.callvault.utils.RedirectedCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * Records carrier calls. [CallSessionManager] starts it with the actions of
 * [RecordingCommandPolicy]: STANDBY while a call is coming, START_RECORDING when it is to be
 * recorded, MANUAL_START_RECORDING when the user starts one, STOP_RECORDING when it ends. It owns
 * the [AudioRecordingEngine] of the call and, at the stop, runs [StopRecordingSessionAction].
 */
class RecordingForegroundService : Service() {
    /**
     * Start and stop coroutines run here. The SupervisorJob keeps one failed launch from
     * cancelling the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises startRecording and stopRecording. A STOP that arrives while a START is still
     * creating the file waits, so the session it reads is the one that START finished building.
     */
    private val lock = Mutex()

    /**
     * Written from the IO coroutines and read in onStartCommand, hence volatile. Its metadata is
     * the second fallback when an intent carries no extras.
     */
    @Volatile
    private var state: RecordingServiceState = RecordingServiceState.Standby()
    /**
     * Set only after the engine has started and cleared first thing in stopRecording; while it is
     * non-null, a further start does nothing. It is changed only under lock, and onStartCommand
     * reads it only to choose the notice.
     */
    private var session: Session? = null

    /**
     * What stopRecording needs to finish the file: the engine, the SAF document and its name, the
     * enriched metadata, and the wall-clock start that the file name was built from.
     */
    private class Session(
        val engine: AudioRecordingEngine,
        val uri: Uri,
        val name: String,
        val metadata: RecordingMetadata,
        val startedAt: Date,
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        val calls = CallSessionManager.getInstance(this)
        // The metadata comes from the intent's extras first, then from the last state, then from
        // the call manager. For example, a STOP sent with no extras during standby reuses the
        // metadata that the standby stored.
        val metadata = metadataOf(intent) ?: state.metadata ?: calls.currentMetadata()
        when (RecordingCommandPolicy.handling(action, calls.hasCall())) {
            // When the policy finds nothing to record, the service stops without ever posting a
            // notice. A null action, such as a restart by the system, is logged as "a restart".
            RecordingCommandPolicy.Handling.END_ORPHAN -> {
                AppLogger.i(TAG, "Nothing to record for ${action ?: "a restart"}; ending")
                stopSelf(startId)
                return START_NOT_STICKY
            }
            RecordingCommandPolicy.Handling.POST_THEN_HANDLE -> {
                val opening = RecordingNoticePolicy.opening(
                    isStartRequest = action != ACTION_STANDBY,
                    hasSession = session != null,
                    hasMetadata = metadata != null,
                    isVoipCall = VoipRecordingCoordinator.recording,
                )
                // Even when the service stands down, the standby notice is posted before stopSelf,
                // so startForeground is called on this path as well.
                if (opening == RecordingNoticePolicy.Opening.STAND_DOWN) {
                    AppLogger.i(TAG, "An app call is being recorded; standing down")
                    postForeground(standby = true)
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                // Trace: an opening of PREPARING gives standby=false; any other opening with no
                // session gives standby=true; a running session always gives the recording notice.
                postForeground(standby = opening != RecordingNoticePolicy.Opening.PREPARING && session == null)
            }
            // The action runs without touching the notice.
            RecordingCommandPolicy.Handling.HANDLE_ONLY -> Unit
        }
        when (action) {
            ACTION_STANDBY -> {
                // Standby only stores the metadata and announces itself; nothing is captured yet.
                state = RecordingServiceState.Standby(metadata)
                RecordingNotificationHelper(this).announce(R.string.recording_toast_standby)
                // StandbyLogger receives the metadata inside a Ref.ObjectRef, a mutable holder,
                // rather than the value itself.
                val ref = Ref.ObjectRef<RecordingMetadata>().apply { element = metadata }
                scope.launch { StandbyLogger(ref, this@RecordingForegroundService).run() }
            }
            // A start without metadata launches nothing.
            ACTION_START, ACTION_MANUAL_START -> if (metadata != null) {
                scope.launch { lock.withLock { startRecording(metadata) } }
            }
            // A stop always goes through the lock, so it runs after any start already queued.
            ACTION_STOP -> scope.launch { lock.withLock { stopRecording() } }
        }
        // START_NOT_STICKY on every path: once killed, the service is not recreated unless new
        // start commands arrive.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels any start or stop still waiting on the lock.
        scope.cancel()
        super.onDestroy()
    }

    private fun postForeground(standby: Boolean) {
        val notification = RecordingNotificationHelper(this).recording(standby)
        // From Android Q on, startForeground takes a service type, and the connected-device type
        // is used here; earlier versions take none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                RecordingNotificationHelper.ID_RECORDING,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } else {
            startForeground(RecordingNotificationHelper.ID_RECORDING, notification)
        }
    }

    /**
     * Runs under lock. Each failure point calls fail, which puts state back to Standby and stops
     * the service, so state moves from Starting to Active only after engine.start returns.
     */
    private fun startRecording(metadata: RecordingMetadata) {
        // A duplicate START, such as a manual start during an automatic one, is ignored.
        if (session != null) return
        state = RecordingServiceState.Starting(metadata)
        val prefs = AppPreferences(this)
        val folder = prefs.recordingFolderUri
        if (folder == null) {
            fail(R.string.recording_error_folder_missing, "No usable recording folder")
            return
        }
        // ensureRunning may block while the recorder is brought up; this runs on the IO scope, not
        // the main thread.
        if (!RecorderBackend.ensureRunning(this)) {
            fail(R.string.recording_error_start_failed, "The recorder is not running")
            return
        }
        // The file name is built from the enriched metadata and startedAt, and Session keeps that
        // same startedAt, so the finishing steps see the time that is in the name.
        val enriched = RecordingMetadata.enrichMetadata(this, metadata)
        val codec = ScrcpyAudioCodec.fromKey(prefs.audioCodec)
        val startedAt = Date()
        val name = RecordingFileNameFormatter.formatFileName(this, enriched, codec, startedAt)
        val uri = runCatching {
            // A SAF tree URI names a folder, not a document, so the parent document URI is built
            // from the tree's own document id before createDocument. Any exception, or a null
            // result, becomes the file-creation error.
            val parent = DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
            DocumentsContract.createDocument(contentResolver, parent, codec.fileMimeType, name)
        }.getOrNull()
        if (uri == null) {
            fail(R.string.recording_error_file_creation, "Could not create '${CallEndLog.safeName(name)}'")
            return
        }
        // channels is a channel count, sent as audio_channels; requestedRate derives the bit rate
        // from the codec, the saved rate and that count.
        val channels = if (prefs.recordStereo) StereoBitRate.STEREO else StereoBitRate.MONO
        val options = mapOf(
            "audio_source" to ScrcpyAudioSource.fromKey(prefs.audioSource).cliKey,
            "audio_bit_rate" to StereoBitRate.requestedRate(codec, prefs.audioBitRate, channels).toString(),
            "audio_channels" to channels.toString(),
        )
        val engine = AudioRecordingEngine(this, codec)
        // Handoff is used only as HandoffPolicy decides: from the user's setting, whether
        // resilient recording is available for the privileged mode on this SDK, and the mode
        // itself.
        val handoff = HandoffPolicy.isUsable(
            prefs.isHandoffPersistEnabled,
            ModeCapability.RESILIENT_RECORDING.isAvailable(prefs.privilegedMode, Build.VERSION.SDK_INT),
            prefs.privilegedMode,
        )
        try {
            engine.start(uri, options, handoff)
        } catch (e: PipelineInitializationException) {
            AppLogger.e(TAG, e.message ?: "The recording did not start", e)
            runCatching { DocumentsContract.deleteDocument(contentResolver, uri) }
            fail(R.string.recording_error_start_failed, null)
            return
        }
        // Session and the Active state are set only after a successful start, so a later stop
        // finds a running engine.
        session = Session(engine, uri, name, enriched, startedAt)
        state = RecordingServiceState.Active(engine = engine, metadata = enriched)
        // Logs which capture path this recording took: no app-call mix, no daemon, with the
        // handoff flag, mode, source and codec.
        CallEndLog.record(
            this,
            CallEndLog.capturePath(
                CallEndLog.capturePathName(appCallMix = false, handoff = handoff, daemon = false, expectsDirect = false),
                prefs.privilegedMode.name,
                options.getValue("audio_source"),
                codec.cliKey,
            ),
        )
        AppLogger.i(TAG, "Recording ${enriched.direction} call into ${CallEndLog.safeName(name)}")
    }

    /**
     * Runs under lock. session is cleared before the engine stops, so a repeated STOP finds
     * nothing and only finishes.
     */
    private suspend fun stopRecording() {
        val current = session
        session = null
        if (current == null) {
            finish()
            return
        }
        // completed is only logged here; the finishing steps run whether or not the stop was
        // clean.
        val completed = current.engine.stop()
        AppLogger.i(TAG, "Recording stopped: ${current.engine.lastCapturedByteCount} bytes, complete=$completed")
        // A failure in the finishing steps is logged and swallowed, so finish still runs and the
        // service does not stay in the foreground.
        runCatching {
            // mix is fixed for a carrier recording, with no app-call mix and no far-party verdict;
            // the Honor flag comes from the saved file-name template.
            StopRecordingSessionAction(
                originalMetadata = current.metadata,
                service = this,
                startedAt = current.startedAt,
                isHonorPreset = isHonorPreset(AppPreferences(this).fileNameTemplate),
                activeSession = current.engine,
                uriToRename = current.uri,
                mimeType = current.engine.currentCodecEnum.fileMimeType,
                mix = MixResult(appCallMix = false, farHeard = null),
            ).run()
        }.onFailure { AppLogger.e(TAG, "Finishing the recording failed", it) }
        finish()
    }

    /**
     * The shared end of every path: back to Standby, the notice removed, the service stopped.
     */
    private fun finish() {
        state = RecordingServiceState.Standby()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The error notice is posted before finish removes the foreground notice, so the user still
     * sees why nothing was recorded.
     */
    private fun fail(messageRes: Int, log: String?) {
        log?.let { AppLogger.w(TAG, it) }
        RecordingNotificationHelper(this).showError(messageRes)
        finish()
    }

    /**
     * The call-log entry of the outgoing call whose recording opened at [startedAt], when the call
     * log can be read; see [RedirectedCall.entryForCall].
     */
    fun outgoingCallLogEntry(context: Context, startedAt: Date): RedirectedCall.LogEntry? = runCatching {
        // Only outgoing entries dated within MAX_CALL_LEAD_MS before the recording's start are
        // read, newest first, and RedirectedCall.entryForCall picks the match. A query without
        // call-log permission throws a SecurityException, which is logged and gives null.
        val since = startedAt.time - RedirectedCall.MAX_CALL_LEAD_MS
        val entries = mutableListOf<RedirectedCall.LogEntry>()
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.DATE, CallLog.Calls.LAST_MODIFIED, CallLog.Calls.NUMBER),
            "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DATE} >= ?",
            arrayOf(CallLog.Calls.OUTGOING_TYPE.toString(), since.toString()),
            "${CallLog.Calls.DATE} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                // The columns follow the projection: 0 is the date, 1 the last-modified time, 2
                // the number; a null number becomes empty.
                entries += RedirectedCall.LogEntry(c.getLong(0), c.getLong(1), c.getString(2).orEmpty())
            }
        }
        RedirectedCall.entryForCall(entries, startedAt.time)
    }.onFailure { AppLogger.w(TAG, "Could not read the call log: ${it.message}") }.getOrNull()

    /**
     * The call's start as the call log has it, for dialers whose file names carry that time; see
     * [HonorCallStart.pick].
     */
    fun honorCallStartFromLog(
        context: Context,
        direction: RecordingDirection,
        number: String?,
        startedAt: Date,
    ): Date? = runCatching {
        // Entries of both directions, from MAX_RING_MS before the start, are read unsorted.
        // HonorCallStart.pick chooses by time, direction and number, comparing numbers with
        // PhoneNumberUtils.compare.
        val since = startedAt.time - HonorCallStart.MAX_RING_MS
        val entries = mutableListOf<HonorCallStart.LogEntry>()
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE),
            "${CallLog.Calls.DATE} >= ?",
            arrayOf(since.toString()),
            null,
        )?.use { c ->
            while (c.moveToNext()) {
                val type = c.getInt(2)
                // Every type other than outgoing, including missed and rejected, counts as
                // incoming here.
                val dir = if (type == CallLog.Calls.OUTGOING_TYPE) RecordingDirection.OUTGOING else RecordingDirection.INCOMING
                entries += HonorCallStart.LogEntry(c.getLong(0), c.getString(1).orEmpty(), dir)
            }
        }
        // The picked entry's date in milliseconds becomes the Date. No match, or any failure,
        // gives null without a log.
        HonorCallStart.pick(entries, startedAt.time, direction, number, PhoneNumberUtils::compare)?.let(::Date)
    }.getOrNull()

    /**
     * The hand-offs of a finished carrier recording: the keep-or-delete hold, the catalogue row,
     * the flags, the details sidecar, setup health, transcription and storage routing. A recording
     * shorter than the minimum length is deleted first, as an app call's is.
     */
    internal suspend fun routeFinalRecording(
        uri: Uri,
        mimeType: String,
        capturedBytes: Long,
        direction: RecordingDirection,
        mix: MixResult,
    ) {
        // Every later step is keyed by the display name, so a name that cannot be read ends the
        // routing.
        val name = displayNameOf(uri) ?: run {
            AppLogger.w(TAG, "The finished recording can no longer be read")
            return
        }
        // A negative size from SafHelper makes the outcome below fall back to the engine's
        // captured byte count.
        val sizeBytes = SafHelper.fileSize(this, uri)
        val prefs = AppPreferences(this)
        val minSeconds = prefs.minDurationSeconds
        // A minimum of 0 turns the length check off. A duration that cannot be read is passed as 0
        // ms for MinDurationPolicy to judge.
        if (minSeconds > 0) {
            val durationMs = runCatching { AudioDecoder.durationMs(this, uri) }.getOrDefault(0L)
            if (MinDurationPolicy.shouldDiscard(durationMs, minSeconds)) {
                AppLogger.i(TAG, "Discarding ${CallEndLog.safeName(name)}: ${durationMs}ms is under the ${minSeconds}s minimum")
                SafHelper.deleteDocument(DocumentFile.fromSingleUri(this, uri), reason = "the too-short recording")
                return
            }
        }
        val now = System.currentTimeMillis()
        // When the keep-or-delete prompt holds the file, transcription and storage routing are
        // skipped. The prompt is asked in finally, so it still appears if a catalogue step throws.
        val held = AfterCallDecision.tryHold(this, name, uri, mimeType, isVoip = false)
        try {
            CallEndLog.record(this, CallEndLog.catalogStart(name, sizeBytes))
            // The catalogue write is bracketed by start and end entries in CallEndLog; the end
            // entry also records whether it failed.
            val failed = RecordingCatalog.recordLocalReporting(this, name, uri, sizeBytes, now)
            CallEndLog.record(this, CallEndLog.catalogEnd(name, sizeBytes, 0L, failed))
            // The start time, number and contact are read back out of the file name; without a
            // parsed start, now is used for the sidecar's time.
            val parsed = RecordingsRepository.parseName(name)
            MetadataSidecar.writeIfEnabled(
                this,
                prefs.recordingFolderUri,
                name,
                parsed.startedAtMillis ?: now,
                startedAtMillis = parsed.startedAtMillis,
                endedAtMillis = now,
                phoneNumber = parsed.number,
                contactName = parsed.contactName,
                direction = direction,
                recordingMode = "C",
            )
            // The outcome is judged from the file size, or the captured bytes when the size is
            // unknown, with no daemon and the far-party verdict of mix.
            val outcome = CallOutcomes.of(
                if (sizeBytes >= 0) sizeBytes else capturedBytes,
                daemonDied = false,
                farPartyHeard = mix.healthFarHeard,
            )
            SetupHealthStore(this).record(outcome, atMillis = now, label = name, fingerprint = SetupFingerprint.of(prefs))
            // Only a Verified outcome gets the "recording ended" toast and notice.
            if (outcome is CallOutcome.Verified) RecordingNotificationHelper(this).showRecordingEnded()
            if (!held) {
                TranscriptionScheduler.transcribeAfterCallIfEnabled(this, name)
                StorageRouter.route(this, uri, name, mimeType)
                StorageRouter.routeSidecar(this, name, MetadataSidecar.sidecarNameFor(name), "application/json")
            }
            AppLogger.i(TAG, "Recording catalogued: ${CallEndLog.safeName(name)} ($sizeBytes bytes)")
        } finally {
            if (held) AfterCallDecision.ask(this, name)
        }
    }

    /** The document's display name, read with the provider's own query form. */
    private fun displayNameOf(uri: Uri): String? = runCatching {
        // The explicit null Bundle selects the Bundle form of ContentResolver.query. The first
        // column of the first row is the name, and an empty cursor gives null.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null as Bundle?, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }.getOrNull()

    /** Whether [template] is the Honor dialer's own naming, whose times come from the call log. */
    private fun isHonorPreset(template: String): Boolean = FILE_NAME_TEMPLATE_PRESETS.any {
        // True when the saved template equals the template of the preset labelled as the Honor
        // dialer's.
        it.labelRes == R.string.settings_file_name_preset_honor_dialer && it.template == template
    }

    /**
     * Needs a direction extra that names a RecordingDirection constant; a missing or unknown name
     * gives null, so onStartCommand falls back. The number extra may be null.
     */
    private fun metadataOf(intent: Intent?): RecordingMetadata? {
        val direction = intent?.getStringExtra(EXTRA_DIRECTION)?.let { runCatching { RecordingDirection.valueOf(it) }.getOrNull() }
            ?: return null
        return RecordingMetadata(intent.getStringExtra(EXTRA_NUMBER), direction)
    }

    companion object {
        private const val TAG = "CV:RecordingForegroundService"

        /**
         * The action strings onStartCommand dispatches on, sent through intent().
         */
        const val ACTION_STANDBY = "com.cyremex.callvault.STANDBY"
        const val ACTION_START = "com.cyremex.callvault.START_RECORDING"
        const val ACTION_MANUAL_START = "com.cyremex.callvault.MANUAL_START_RECORDING"
        const val ACTION_STOP = "com.cyremex.callvault.STOP_RECORDING"
        /**
         * Read back by metadataOf; the direction travels as its enum name.
         */
        const val EXTRA_NUMBER = "com.cyremex.callvault.extra.NUMBER"
        const val EXTRA_DIRECTION = "com.cyremex.callvault.extra.DIRECTION"

        /** The intent that runs [action] for a call with [metadata]. */
        fun intent(context: Context, action: String, metadata: RecordingMetadata?): Intent =
            Intent(context, RecordingForegroundService::class.java).setAction(action).apply {
                // Without metadata the intent has no extras, and the service takes its metadata
                // from state or the call manager.
                metadata?.let {
                    putExtra(EXTRA_NUMBER, it.rawPhoneNumber)
                    putExtra(EXTRA_DIRECTION, it.direction.name)
                }
            }
    }
}
