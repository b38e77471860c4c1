package com.cyremex.callvault.transcription

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.cyremex.callvault.server.speakers.OfflineSpeakerLabeller
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The one on-device whisper engine the app shares, over [WhisperNative].
 *
 * A run plans its chunks ([ChunkPlan]), decodes each ([ChunkDecode]), transcribes it, snaps the
 * segment edges to the detected speech ([SpeechGapSnap]) and stitches them onto the recording's
 * clock. One run at a time: a second caller waits for the first. [abort] stops the running pass
 * and the passes after it; a pass that stops advancing for [DecodeStall.LIMIT_MS] is aborted too.
 * A cloud run marks itself with [beginExternalRun] so the same stop reaches it through [wasAborted].
 */
object TranscriptionEngine {

    private const val TAG = "CV:TranscriptionEngine"

    /** The VAD model, looked for beside the transcription models. */
    private const val VAD_FILE_NAME = "ggml-silero-vad.bin"

    private const val STALL_POLL_MS = 200L

    private val lock = Mutex()

    @Volatile
    private var running = false

    @Volatile
    private var aborted = false

    @Volatile
    private var passIndex = 0

    @Volatile
    private var passCount = 1

    /** Whether an on-device run is in progress. */
    fun isRunning(): Boolean = running

    /** Whether the current or last run was told to stop. */
    fun wasAborted(): Boolean = aborted

    /** A run the engine does not do itself (cloud) is starting; clears the last stop. */
    fun beginExternalRun() {
        aborted = false
    }

    /** Stops the running transcription, on-device or external. */
    fun abort() {
        aborted = true
        if (running) runCatching { WhisperNative.requestAbort() }
    }

    /** Progress of the running on-device run over all its passes, 0–100. */
    fun progressPercent(): Int {
        if (!running) return 0
        val pass = runCatching { WhisperNative.progressPercent() }.getOrDefault(0).coerceIn(0, 100)
        return ((passIndex * 100 + pass) / passCount.coerceAtLeast(1)).coerceIn(0, 100)
    }

    /**
     * Transcribes [uri] with the model at [modelPath]. [language] null means detect. Returns the
     * segments on the recording's clock; an aborted run returns what it had so far (see
     * [wasAborted]). A stalled pass throws [DecodeStalledException].
     */
    suspend fun transcribe(
        context: Context,
        uri: Uri,
        modelPath: String,
        language: String?,
        prompt: String? = null,
        settings: DecodeSettings = DecodeSettings.DEFAULT,
        labeller: OfflineSpeakerLabeller? = null,
    ): List<TranscriptSegment> = withContext(Dispatchers.IO) {
        lock.withLock {
            aborted = false
            passIndex = 0
            passCount = 1
            running = true
            try {
                // A cancelled caller stops the run as an abort would.
                val job = coroutineContext[Job]
                val segments = run(context, uri, modelPath, language, prompt, settings, labeller) {
                    aborted || job?.isActive == false
                }
                coroutineContext.ensureActive()
                segments
            } finally {
                running = false
            }
        }
    }

    private fun run(
        context: Context,
        uri: Uri,
        modelPath: String,
        language: String?,
        prompt: String?,
        settings: DecodeSettings,
        labeller: OfflineSpeakerLabeller?,
        stop: () -> Boolean,
    ): List<TranscriptSegment> {
        val loadStarted = SystemClock.elapsedRealtime()
        val libDir = context.applicationInfo.nativeLibraryDir.orEmpty()
        val ctx = WhisperNative.initContext(modelPath, libDir)
        if (ctx == 0L) throw IllegalStateException("The model could not be loaded: $modelPath")
        AppLogger.i(TAG, "Model loaded in ${SystemClock.elapsedRealtime() - loadStarted} ms ($settings)")
        val vadModel = File(File(modelPath).parentFile, VAD_FILE_NAME)
            .takeIf { settings.useVad && it.isFile }?.absolutePath.orEmpty()
        try {
            val plan = ChunkPlan.plan(AudioDecoder.durationMs(context, uri))
            passCount = plan.size
            val segments = ArrayList<TranscriptSegment>()
            for (index in plan.indices) {
                if (stop()) break
                passIndex = index
                val range = ChunkDecode.decode(context, uri, plan, index, labeller, stop)
                if (stop()) break
                if (range.audio.isEmpty()) continue
                val pass = transcribePass(ctx, range.audio, language, prompt, vadModel, settings, stop)
                if (stop()) break
                // Times come back from the decoded audio's own start, which a seek may have moved.
                val chunk = plan[index].copy(decodeFromMs = range.startMs)
                segments += ChunkPlan.stitch(pass, chunk)
            }
            AppLogger.i(TAG, "${segments.size} segment(s) from ${plan.size} pass(es)${if (stop()) ", stopped" else ""}")
            return segments
        } finally {
            WhisperNative.freeContext(ctx)
        }
    }

    /** One pass over [audio], watched for stalls; its segments are timed from the pass's start. */
    private fun transcribePass(
        ctx: Long,
        audio: FloatArray,
        language: String?,
        prompt: String?,
        vadModel: String,
        settings: DecodeSettings,
        stop: () -> Boolean,
    ): List<TranscriptSegment> {
        val threads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
        var stalled: DecodeStall.Verdict.Stalled? = null
        val watcher = Thread {
            var last = SystemClock.elapsedRealtime()
            var lastPercent = -1
            while (!Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(STALL_POLL_MS)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                if (stop()) WhisperNative.requestAbort()
                val percent = WhisperNative.progressPercent()
                val verdict = DecodeStall.next(
                    last, SystemClock.elapsedRealtime(), percent != lastPercent, reachedEnd = percent >= 100,
                )
                lastPercent = percent
                when (verdict) {
                    is DecodeStall.Verdict.Continue -> last = verdict.lastProgressMs
                    is DecodeStall.Verdict.Stalled -> {
                        stalled = verdict
                        WhisperNative.requestAbort()
                        return@Thread
                    }
                    DecodeStall.Verdict.Finished -> return@Thread
                }
            }
        }.apply { isDaemon = true; start() }
        try {
            WhisperNative.transcribe(
                ctx, audio, threads, language ?: "auto", prompt.orEmpty(), vadModel,
                settings.beamSize, settings.maxTextCtx,
            )
        } finally {
            watcher.interrupt()
            watcher.join()
        }
        stalled?.let { throw DecodeStalledException("No progress for ${it.idleMs} ms") }
        val segments = (0 until WhisperNative.segmentCount(ctx)).map { i ->
            TranscriptSegment(
                startMs = WhisperNative.segmentStartMs(ctx, i),
                endMs = WhisperNative.segmentEndMs(ctx, i),
                text = WhisperNative.segmentText(ctx, i).trim(),
                parts = parseWords(WhisperNative.segmentWords(ctx, i)),
            )
        }.filter { it.text.isNotEmpty() }
        val speech = (0 until WhisperNative.vadSegmentCount(ctx)).map { i ->
            SpeechGapSnap.Speech(WhisperNative.vadSegmentStartMs(ctx, i), WhisperNative.vadSegmentEndMs(ctx, i))
        }
        return SpeechGapSnap.apply(segments, speech)
    }

    /** Words come one a line, as "startMs<TAB>endMs<TAB>text". */
    private fun parseWords(encoded: String): List<TranscriptSegment.Part> =
        encoded.lineSequence().mapNotNull { line ->
            val fields = line.split('\t', limit = 3)
            val start = fields.getOrNull(0)?.toLongOrNull()
            val end = fields.getOrNull(1)?.toLongOrNull()
            if (start == null || end == null) null
            else TranscriptSegment.Part(start, end, fields.getOrNull(2).orEmpty())
        }.toList()
}
