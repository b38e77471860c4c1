package com.cyremex.callvault.transcription

import android.content.Context
import android.net.Uri
import com.cyremex.callvault.server.speakers.OfflineSpeakerLabeller
import com.cyremex.callvault.utils.AppLogger

/**
 * Decodes one planned chunk's audio, forwarding the decoded samples to an optional speaker labeller.
 */
object ChunkDecode {

    private const val TAG = "CV:ChunkDecode"

    /**
     * Decode [plan]'s [index]-th chunk of [uri].
     *
     * A single-chunk plan decodes the whole recording. Otherwise decoding runs from the chunk's
     * [ChunkPlan.Chunk.decodeFromMs] to its [ChunkPlan.Chunk.endMs] (to the end of the recording when
     * that is not positive).
     *
     * Every decoded block is handed to [speakers] when one is given; a labelling failure is logged and
     * does not abort the decode.
     */
    fun decode(
        context: Context,
        uri: Uri,
        plan: List<ChunkPlan.Chunk>,
        index: Int,
        speakers: OfflineSpeakerLabeller?,
        shouldStop: () -> Boolean
    ): AudioDecoder.DecodedRange {
        val chunk = plan[index]
        // A plan of one chunk may carry a non-positive endMs when the length is unknown, so it is
        // always decoded from 0 to the end rather than from its fields.
        val whole = plan.size == 1
        val range = AudioDecoder.decodeRange(
            context = context,
            uri = uri,
            startMs = if (whole) 0L else chunk.decodeFromMs,
            endMs = if (whole || chunk.endMs <= 0L) Long.MAX_VALUE else chunk.endMs,
            onSamples = speakers?.let { labeller -> { pcm, frames, rate, channels, decodeStartMs ->
                runCatching { labeller.accept(pcm, frames, channels, rate, decodeStartMs) }
                    .onFailure { AppLogger.w(TAG, "speaker labelling skipped this chunk: ${it.message}") }
                // Makes the callback return Unit instead of the Result from runCatching.
                Unit
            } },
            shouldStop = shouldStop
        )
        // The asked-vs-actual start shows how far the seek landed from the requested position.
        if (!whole) {
            // Seconds are samples divided by 16,000 and truncated, so 4,800,000 samples log as
            // 300s.
            AppLogger.i(TAG, "Pass ${index + 1}/${plan.size}: asked ${chunk.decodeFromMs} ms, " +
                    "decoded from ${range.startMs} ms (drift ${range.startMs - chunk.decodeFromMs} ms), " +
                    "${range.audio.size / 16_000}s of audio")
        }
        return range
    }
}
