package com.cyremex.callvault.transcription.cloud

import android.content.Context
import android.net.Uri
import com.cyremex.callvault.server.speakers.OfflineSpeakerLabeller
import com.cyremex.callvault.transcription.AudioDecoder
import com.cyremex.callvault.transcription.ChunkDecode
import com.cyremex.callvault.transcription.ChunkPlan
import com.cyremex.callvault.transcription.DecodeSettings
import com.cyremex.callvault.transcription.Transcriber
import com.cyremex.callvault.transcription.TranscriptSegment
import com.cyremex.callvault.transcription.TranscriptionEngine
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Sends a recording to a [CloudEndpoint] to be transcribed, and turns the
 * answer into [TranscriptSegment]s.
 *
 * The recording goes whole when [UploadFormat] allows it, otherwise in
 * [ChunkPlan] passes that [CloudSeam] joins back together.
 */
class CloudTranscriber(
    private val endpoint: CloudEndpoint,
    private val apiKey: String?,
    private val client: CloudTranscriptionClient = CloudTranscriptionClient(),
) {
    /** This transcriber behind the [Transcriber] interface; only the language and labeller are used. */
    fun asTranscriber(): Transcriber = object : Transcriber {
        override suspend fun transcribe(
            context: Context,
            uri: Uri,
            model: String,
            language: String?,
            prompt: String?,
            speakers: OfflineSpeakerLabeller?,
            settings: DecodeSettings,
        ): List<TranscriptSegment> = this@CloudTranscriber.transcribe(context, uri, language, speakers)
    }

    /**
     * Transcribes [uri] at [endpoint]. With a [speakers] labeller and a
     * recording of two or more channels, the audio is also decoded for speaker
     * labelling while the upload runs.
     */
    suspend fun transcribe(
        context: Context,
        uri: Uri,
        language: String?,
        speakers: OfflineSpeakerLabeller?,
    ): List<TranscriptSegment> = withContext(Dispatchers.IO) {
        // Duration falls back to 0 when it cannot be read, so an unreadable length does not stop
        // the run.
        TranscriptionEngine.beginExternalRun()
        // A null or blank key fails here, before anything is probed or uploaded.
        val key = apiKey?.ifBlank { null } ?: throw CloudError.notSetUp(endpoint.label)
        val totalMs = runCatching { AudioDecoder.durationMs(context, uri) }.getOrDefault(0L)
        val source = CloudAudioSource.probe(context, uri)
        // Progress lives in the shared companion, so it is reset at the start and again in finally
        // to leave no stale value after a failure or cancellation.
        progressPercent = 0
        try {
            coroutineScope {
                // Runs alongside the upload; cancelled with the scope if the upload fails.
                val labelling = speakers
                    ?.takeIf { source.channels >= 2 }
                    ?.let { labeller -> async { decodeForSpeakers(context, uri, totalMs, labeller) } }
                val transcript = upload(context, uri, key, language, totalMs, source)
                // The speaker decode must finish before the transcript is returned, and any
                // failure it threw is rethrown here.
                labelling?.await()
                AppLogger.i(TAG, "Produced ${transcript.size} segments")
                transcript
            }
        } finally {
            progressPercent = 0
        }
    }

    /**
     * Sends the file whole when [UploadFormat.sendsWhole] allows it, otherwise
     * in passes. A whole-file refusal falls back to WAV passes.
     */
    internal fun upload(
        context: Context,
        uri: Uri,
        key: String,
        language: String?,
        totalMs: Long,
        source: CloudAudioSource.Probe,
    ): List<TranscriptSegment> {
        if (UploadFormat.sendsWhole(source.fileName, source.sizeBytes, totalMs)) {
            // This throws if the file name maps to no known format.
            val format = requireNotNull(UploadFormat.forFileName(source.fileName))
            AppLogger.i(TAG, "Sending the recording whole: ${source.sizeBytes / BYTES_PER_KB} KB as ${format.contentType}")
            try {
                val transcript = client.transcribe(
                    endpoint,
                    key,
                    CloudAudioSource.readAll(context, uri),
                    format,
                    language,
                )
                // A whole upload has no intermediate steps, so progress jumps straight to 100.
                progressPercent = PERCENT
                return transcript
            } catch (error: CloudError) {
                // Fall back to passes only when the server refuses the file itself.
                if (error.kind != CloudError.Kind.REJECTED && error.kind != CloudError.Kind.TOO_LARGE) {
                    throw error
                }
                AppLogger.w(TAG, "${endpoint.label} refused the recording as it is (${error.httpStatus}); sending WAV passes")
                // A null codec makes every pass decoded WAV.
                return inPasses(context, uri, key, language, totalMs, null)
            }
        }
        return inPasses(context, uri, key, language, totalMs, UploadFormat.forRemuxedCodec(source.trackMime))
    }

    /** Passes over the plan, each a remuxed cut while the codec allows it and decoded WAV otherwise. */
    private fun inPasses(
        context: Context,
        uri: Uri,
        key: String,
        language: String?,
        totalMs: Long,
        remuxed: UploadFormat.Named?,
    ): List<TranscriptSegment> {
        // Upload passes are 30 s, while the speaker decode uses ChunkPlan's default length.
        val plan = ChunkPlan.plan(totalMs, targetMs = 30_000L)
        AppLogger.i(TAG, "Sending ${totalMs / MS_PER_SECOND}s in ${plan.size} pass(es), ${remuxed?.contentType ?: "audio/wav"}")
        var carriedCodec = remuxed
        val passes = ArrayList<CloudSeam.Pass>()

        for (i in plan.indices) {
            // On abort, the passes already sent are still joined and returned.
            if (TranscriptionEngine.wasAborted()) break
            val chunk = plan[i]
            // When a remuxed cut fails with a non-propagating error, getOrNull yields null and the
            // same pass is retried as WAV, so no range is skipped.
            val (offsetMs, segments) = carriedCodec?.let { codec ->
                runCatching { sendRemuxed(context, uri, key, language, plan, i, codec) }
                    .onFailure { error ->
                        // A rejected cut or a non-cloud failure switches the rest
                        // of the run to decoded WAV; other cloud errors propagate.
                        if (error is CloudError && error.kind != CloudError.Kind.REJECTED) throw error
                        AppLogger.w(TAG, "Pass ${i + 1}: remuxed upload failed (${error.javaClass.simpleName}); using WAV")
                        // Clearing the codec keeps every later pass on WAV too.
                        carriedCodec = null
                    }
                    .getOrNull()
            } ?: sendDecoded(context, uri, key, language, plan, i)
            // The planned start is replaced by where the sent audio actually began, because the
            // cut may not start exactly at the planned offset and the join must line up with it.
            passes += CloudSeam.Pass(chunk.copy(decodeFromMs = offsetMs), segments)
            // Integer division, so 3 passes report 33, 66 and 100.
            progressPercent = (i + 1) * PERCENT / plan.size
        }
        return CloudSeam.join(passes)
    }

    /** One pass cut out of the original container without decoding and sent as [codec]. */
    private fun sendRemuxed(
        context: Context,
        uri: Uri,
        key: String,
        language: String?,
        plan: List<ChunkPlan.Chunk>,
        index: Int,
        codec: UploadFormat.Named,
    ): Pair<Long, List<TranscriptSegment>> {
        val chunk = plan[index]
        // MediaMuxer output format: OGG (4) for Ogg, MPEG-4 (0) otherwise.
        val outputFormat = if (codec.contentType == "audio/ogg") 4 else 0
        // A single pass, or a chunk without an end, runs to the end of the file.
        val endMs = if (plan.size == 1 || chunk.endMs <= 0) Long.MAX_VALUE else chunk.endMs
        val remuxed = CloudAudioSource.remux(context, uri, chunk.decodeFromMs, endMs, outputFormat, context.cacheDir)
            ?: error("No audio track")
        // An empty cut yields no segments.
        if (remuxed.bytes.isEmpty()) return remuxed.startMs to emptyList()
        AppLogger.i(
            TAG,
            "Pass ${index + 1}/${plan.size}: uploading ${remuxed.bytes.size / BYTES_PER_KB} KB from ${remuxed.startMs} ms",
        )
        val reported = client.transcribe(endpoint, key, remuxed.bytes, codec, language)
        // Server times are relative to the cut. A segment at 0–2000 ms in a cut starting at 30 000
        // ms becomes 30 000–32 000 ms.
        return remuxed.startMs to reported.shift(remuxed.startMs)
    }

    /** One pass as decoded PCM in a WAV. */
    private fun sendDecoded(
        context: Context,
        uri: Uri,
        key: String,
        language: String?,
        plan: List<ChunkPlan.Chunk>,
        index: Int,
    ): Pair<Long, List<TranscriptSegment>> {
        val capturedMs = ChunkDecode.decode(context, uri, plan, index, null) { TranscriptionEngine.wasAborted() }
        // An empty range yields no segments.
        if (capturedMs.audio.isEmpty()) return capturedMs.startMs to emptyList()
        val wav = WavEncoder.encode(capturedMs.audio)
        AppLogger.i(TAG, "Pass ${index + 1}/${plan.size}: uploading ${wav.size / BYTES_PER_KB} KB of WAV")
        val reported = client.transcribe(endpoint, key, wav, language)
        return capturedMs.startMs to reported.shift(capturedMs.startMs)
    }

    /** Decodes the recording pass by pass into [speakers], stopping when the run is aborted. */
    internal fun decodeForSpeakers(
        context: Context,
        uri: Uri,
        totalMs: Long,
        speakers: OfflineSpeakerLabeller?,
    ) {
        val plan = ChunkPlan.plan(totalMs)
        for (i in plan.indices) {
            if (TranscriptionEngine.wasAborted()) break
            ChunkDecode.decode(context, uri, plan, i, speakers) { TranscriptionEngine.wasAborted() }
        }
    }

    /**
     * Both ends move by the same offset, so segment lengths are kept.
     */
    private fun List<TranscriptSegment>.shift(offsetMs: Long) = map {
        it.copy(startMs = it.startMs + offsetMs, endMs = it.endMs + offsetMs)
    }

    companion object {
        private const val TAG = "CV:CloudTranscribe"
        private const val BYTES_PER_KB = 1024
        private const val PERCENT = 100
        private const val MS_PER_SECOND = 1000L

        /** Progress of the current run, 0 to 100. */
        @Volatile
        var progressPercent: Int = 0
            private set
    }
}
