package com.cyremex.callvault.transcription

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.recordings.deleteFile
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.transcripts.TranscribeAgainBackup
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.server.speakers.OfflineSpeakerLabeller
import com.cyremex.callvault.server.speakers.SpeakerChannel
import com.cyremex.callvault.system.interop.TranscriptSidecar
import com.cyremex.callvault.transcription.cloud.CloudError
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.transcription.model.TranscriptionModel
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the transcription of one recording from start to stored result: picks the engine
 * ([TranscriptionEngineChoice]), finds the recording, builds the prompt ([TranscriptionPrompt]),
 * transcribes while reporting progress ([TranscriptionProgressTracker], [TranscriptionInFlight]),
 * stores the segments and the speakers ([labelSpeakers]) and, when set, the transcript file
 * ([TranscriptSidecar]), and announces the outcome when
 * [TranscriptionNoticePolicy] says so. A failed or stopped redo puts the previous transcript back
 * ([TranscribeAgainBackup]).
 */
class TranscriptionRunner(val context: Context) {

    /** How a run ended, for the worker. */
    enum class Outcome {
        DONE,

        /** Nothing to run with yet (no model, cloud not set up); the recording stays queued. */
        WAITING,
        FAILED,

        /** A cloud run that failed in a way a later try may not. */
        RETRY,
        STOPPED,
    }

    /** One recording to transcribe; null [language] and [service] mean the settings. */
    data class Request(
        val displayName: String,
        val language: String?,
        val service: TranscriptionService?,
        /** A run the user asked for (as opposed to after-call and nightly runs). */
        val userRequested: Boolean,
        /** Transcribe even when a finished transcript exists. */
        val retry: Boolean,
    )

    private val tracker = TranscriptionProgressTracker()

    /**
     * Runs [request], calling [onProgress] with the percent to show about once a second. Cloud
     * failures that may pass are given back as [Outcome.RETRY] while [mayRetryCloud] allows.
     */
    suspend fun run(
        request: Request,
        mayRetryCloud: Boolean = false,
        onProgress: suspend (percent: Int) -> Unit = {},
    ): Outcome {
        val name = request.displayName
        val prefs = AppPreferences(context)
        val dao = TranscriptDatabase.get(context).transcriptDao()
        if (!request.retry && dao.findTranscript(name)?.state == TranscriptState.DONE) {
            AppLogger.i(TAG, "Already transcribed; skipped")
            return Outcome.DONE
        }
        val model = TranscriptionModel.fromId(prefs.transcriptionModelId) ?: TranscriptionModel.DEFAULT
        val run = when (
            val choice = TranscriptionEngineChoice.choose(context, prefs, model, request.userRequested, request.service)
        ) {
            is TranscriptionEngineChoice.Run -> choice
            TranscriptionEngineChoice.WaitForModel, TranscriptionEngineChoice.CloudNotSetUp -> {
                AppLogger.i(TAG, "Waiting: $choice")
                if (dao.findTranscript(name) == null) dao.upsertTranscript(entry(name, TranscriptState.QUEUED))
                return Outcome.WAITING
            }
        }
        val language = TranscriptionLanguageChoice.resolve(request.language, prefs.transcriptionLanguage)
        val service = request.service ?: prefs.transcriptionService
        val uri = RecordingDatabase.get(context).recordingDao().findByName(name)
            ?.let { it.localUri ?: it.driveUri }?.let(Uri::parse)
        val durationMs = uri?.let { runCatching { AudioDecoder.durationMs(context, it) }.getOrDefault(0L) } ?: 0L
        val estimatedMs = TranscriptionEstimate.estimateMs(durationMs, TranscriptionRouting.runCost(prefs, service))
        val notify = TranscriptionNoticePolicy.showsNotification(request.userRequested, estimatedMs)

        dao.upsertTranscript(entry(name, TranscriptState.RUNNING, run.modelId, language))
        TranscriptionInFlight.claim(name)
        tracker.startRecording(name, estimatedMs, SystemClock.elapsedRealtime())
        val started = SystemClock.elapsedRealtime()
        AppLogger.i(TAG, "Transcribing ${durationMs / 1000}s with ${run.modelId} (estimate ${estimatedMs / 1000}s)")
        try {
            if (uri == null) throw IllegalStateException("The recording is not in the catalog")
            val prompt = TranscriptionPrompt.build(RecordingsRepository.parseName(name).contactName, language)
            val labeller = OfflineSpeakerLabeller()
            val segments = coroutineScope {
                val ticker = launch {
                    while (isActive) {
                        onProgress(tracker.percent(run.progressPercent(), SystemClock.elapsedRealtime()))
                        delay(PROGRESS_EVERY_MS)
                    }
                }
                try {
                    run.transcriber?.transcribe(context, uri, run.modelPath, language, prompt, labeller, DecodeSettings.DEFAULT)
                        ?: TranscriptionEngine.transcribe(
                            context, uri, run.modelPath, language, prompt, DecodeSettings.DEFAULT, labeller,
                        )
                } finally {
                    ticker.cancel()
                }
            }
            if (TranscriptionEngine.wasAborted()) return stopped(name)
            // A line's speaker is the channel that alone speaks at its middle, by the labeller's turns.
            val turns = runCatching { labeller.finish() }.getOrDefault(emptyList())
            dao.replaceSegments(name, segments.map { s ->
                val speaker = turns.lastOrNull { it.startMs <= (s.startMs + s.endMs) / 2 }?.channel
                    ?.takeIf { it == SpeakerChannel.A || it == SpeakerChannel.B }?.key
                TranscriptSegmentEntry(0, name, s.startMs, s.endMs, s.text, speaker)
            })
            dao.upsertTranscript(entry(name, TranscriptState.DONE, run.modelId, language))
            TranscribeAgainBackup.clear(context, name)
            onProgress(tracker.percent(100, SystemClock.elapsedRealtime()))
            AppLogger.i(TAG, "Stored ${segments.size} segment(s) in ${(SystemClock.elapsedRealtime() - started) / 1000}s")
            labelSpeakers(labeller, this, name)
            TranscriptSidecar.writeIfEnabled(context, name)
            // A file imported for its transcript only is not kept once the transcript is stored.
            val audioDeleted = "_import_transcribeonly" in name && RecordingsRepository.deleteFile(context, uri)
            if (notify) announceNotice(context, name, if (audioDeleted) TranscriptNotice.Outcome.StoredAndAudioDeleted else TranscriptNotice.Outcome.Stored)
            return Outcome.DONE
        } catch (cause: CancellationException) {
            withContext(NonCancellable) { stopped(name) }
            throw cause
        } catch (cause: Exception) {
            AppLogger.e(TAG, "Transcription failed: ${cause.message}", cause)
            if (run.isCloud && mayRetryCloud && (cause as? CloudError)?.isRetryable == true) {
                dao.upsertTranscript(entry(name, TranscriptState.QUEUED))
                return Outcome.RETRY
            }
            val kept = TranscribeAgainBackup.restore(context, dao, name)
            if (!kept) {
                dao.upsertTranscript(
                    entry(name, TranscriptState.FAILED, run.modelId, language, cause.message ?: cause.javaClass.simpleName),
                )
            }
            if (notify) {
                announceNotice(
                    context, name,
                    if (kept) TranscriptNotice.Outcome.FailedPreviousKept else TranscriptNotice.Outcome.Failed,
                )
            }
            return Outcome.FAILED
        } finally {
            TranscriptionInFlight.release(name)
        }
    }

    /** A stopped run: the previous transcript comes back, or the recording is marked as not done. */
    private suspend fun stopped(name: String): Outcome {
        val dao = TranscriptDatabase.get(context).transcriptDao()
        if (!TranscribeAgainBackup.restore(context, dao, name)) {
            dao.upsertTranscript(entry(name, TranscriptState.FAILED, errorMessage = STOPPED_MESSAGE))
        }
        AppLogger.i(TAG, "Stopped")
        return Outcome.STOPPED
    }

    private fun entry(
        name: String,
        state: TranscriptState,
        modelId: String? = null,
        language: String? = null,
        errorMessage: String? = null,
    ) = TranscriptEntry(name, state, modelId, language, System.currentTimeMillis(), errorMessage)

    private companion object {
        const val TAG = "CV:TranscriptionRunner"
        const val PROGRESS_EVERY_MS = 1_000L
        const val STOPPED_MESSAGE = "Stopped"
    }
}
