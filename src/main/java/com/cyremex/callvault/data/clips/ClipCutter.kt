package com.cyremex.callvault.data.clips

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.cyremex.callvault.data.merge.MergeFormat
import com.cyremex.callvault.utils.AppLogger
import java.io.File
import java.io.FileDescriptor
import java.nio.ByteBuffer

/**
 * Cuts a time range out of a recording without re-encoding a sample of it.
 *
 * The audio is copied packet by packet — no decoder is involved.
 *
 * The cut starts a short way *before* the requested start time and says how
 * long that lead-in is. The time that was actually reached is reported rather
 * than assumed.
 */
object ClipCutter {

    private const val TAG = "CV:ClipCutter"

    /**
     * Lead-in per format; cut() caps it at the selection's start, so a clip near zero gets less.
     */
    private const val OPUS_LEAD_IN_MS = 80L
    private const val AAC_LEAD_IN_MS = 43L

    /** Whether clips can be made from audio of type [mime]. */
    fun canClip(mime: String?): Boolean =
        mime == "audio/opus" || mime == "audio/mp4a-latm"

    /** The recording's audio type, or null when it cannot be read. */
    fun mimeOf(context: Context, uri: Uri): String? =
        runCatching {
            withSource(context, uri) { fd ->
                val (extractor, format) = MergeFormat.openAudio(fd)
                extractor.release()
                format.getString(MediaFormat.KEY_MIME)
            }
        }.onFailure {
            AppLogger.w(TAG, "Could not read the recording's format: ${it.message}")
        }.getOrNull()

    /**
     * Hands [block] a real file descriptor for [source].
     *
     * The source is first opened as a file descriptor. When that fails, the
     * source is empty or [block] returns null, it is copied to a temporary file
     * first. The copy is deleted when [block] returns, under any ending.
     */
    private fun <T> withSource(context: Context, source: Uri, block: (FileDescriptor) -> T): T {
        // Any failure here, including one thrown by block, falls back to the copy below, so block
        // may run twice.
        val viaDescriptor = runCatching {
            context.contentResolver.openFileDescriptor(source, "r")?.use { pfd ->
                if (pfd.statSize <= 0) null else block(pfd.fileDescriptor)
            }
        }.getOrNull()
        // Null covers a failed open, a missing descriptor, a size of zero or less, and a null
        // result from block.
        if (viaDescriptor != null) return viaDescriptor

        val scratch = File(ClipFiles.directory(context), ".source.tmp")
        scratch.parentFile?.mkdirs()
        try {
            context.contentResolver.openInputStream(source)?.use { input ->
                scratch.outputStream().use { out -> input.copyTo(out) }
            } ?: error("Cannot open the recording")
            // The stream stays open until block returns, so its descriptor stays valid throughout.
            return scratch.inputStream().use { block(it.fd) }
        } finally {
            // Runs on every ending, including a failed copy, so no scratch file is left behind.
            scratch.delete()
        }
    }

    /** File extension for a clip of the recording's own type. */
    fun extensionFor(mime: String): String =
        if (mime == "audio/opus") "ogg" else "m4a"

    /** MIME type for handing the finished clip to another app. */
    fun shareMimeFor(mime: String): String =
        if (mime == "audio/opus") "audio/ogg" else "audio/mp4"

    /**
     * Any type other than Opus gets the AAC lead-in; callers check canClip first.
     */
    private fun leadInMsFor(mime: String): Long =
        if (mime == "audio/opus") OPUS_LEAD_IN_MS else AAC_LEAD_IN_MS

    data class Result(val file: File, val leadInMs: Long, val mime: String)

    /**
     * Copies [range] out of [source] into [output] and describes where that
     * selection actually begins.
     *
     * Throws [IllegalArgumentException] for a format that cannot be clipped,
     * and [IllegalStateException] when nothing was copied. In either case the
     * output file is deleted.
     */
    fun cut(context: Context, source: Uri, range: ClipRange, output: File): Result {
        /**
         * A failure deletes the partly written output and then rethrows the same exception.
         */
        try {
            return withSource(context, source) { fd ->
                val (extractor, format) = MergeFormat.openAudio(fd)
                try {
                    val mime = format.getString(MediaFormat.KEY_MIME)
                        ?: error("No audio type")
                    require(canClip(mime)) { "Clips cannot be made from $mime" }

                    // Seek to the lead-in rather than the start.
                    val leadIn = leadInMsFor(mime).coerceAtMost(range.startMs)
                    // E.g. an Opus selection of 1000–5000 ms reads from 920_000 µs to 5_000_000
                    // µs; a start of 30 ms reads from 0.
                    val firstSampleUs = copy(
                        extractor = extractor,
                        format = format,
                        mime = mime,
                        fromUs = (range.startMs - leadIn) * 1000L,
                        toUs = range.endMs * 1000L,
                        output = output,
                    )
                    // Failing to mark the end is only logged; the clip is still returned.
                    if (mime == "audio/opus" && !OggEndOfStream.mark(output)) {
                        AppLogger.w(TAG, "Could not mark the clip's last Ogg page as the end of the stream")
                    }
                    // Recomputed from where the packets really began, so the lead-in
                    // is never reported as larger than what precedes the selection.
                    val reachedMs = firstSampleUs / 1000L
                    // E.g. start 1000 ms, first packet at 905_000 µs: 905 ms reached, 95 ms
                    // lead-in. If the first packet falls after the start, the lead-in is 0.
                    val actualLead = (range.startMs - reachedMs).coerceAtLeast(0L)
                    AppLogger.i(
                        TAG,
                        "Clip ${range.startMs}-${range.endMs} ms written " +
                            "(${output.length()} bytes, lead-in $actualLead ms)",
                    )
                    Result(output, actualLead, mime)
                } finally {
                    extractor.release()
                }
            }
        } catch (e: Exception) {
            output.delete()
            throw e
        }
    }

    /**
     * Copies the packets from just before [fromUs] up to [toUs] into a new
     * single-track file, with timestamps rebased to zero.
     *
     * Packets are written as-is, so no frame is re-decoded and re-encoded.
     *
     * @return the timestamp that became zero, i.e. where the clip actually starts.
     */
    @Suppress("LongParameterList")
    private fun copy(
        extractor: MediaExtractor,
        format: MediaFormat,
        mime: String,
        fromUs: Long,
        toUs: Long,
        output: File,
    ): Long {
        // The sample rate is raised to at least 1, so the format never carries zero or a negative
        // rate.
        val clipFormat = MediaFormat.createAudioFormat(
            mime,
            MergeFormat.optInt(format, MediaFormat.KEY_SAMPLE_RATE).coerceAtLeast(1),
            MergeFormat.optInt(format, MediaFormat.KEY_CHANNEL_COUNT, 1),
        ).apply {
            // The codec-specific data carries the decoder setup; without it the copied packets
            // cannot be decoded.
            listOf("csd-0", "csd-1", "csd-2").forEach { k ->
                if (format.containsKey(k)) setByteBuffer(k, format.getByteBuffer(k))
            }
            listOf(
                MediaFormat.KEY_BIT_RATE,
                MediaFormat.KEY_MAX_INPUT_SIZE,
                MediaFormat.KEY_AAC_PROFILE,
            ).forEach { k ->
                if (format.containsKey(k)) setInteger(k, format.getInteger(k))
            }
        }

        output.parentFile?.mkdirs()
        val muxer = MediaMuxer(output.absolutePath, MergeFormat.muxerFormatFor(format))
        val track = muxer.addTrack(clipFormat)
        // MediaMuxer requires every track to be added before start().
        muxer.start()

        // E.g. a reported maximum of 4096 still gives a 131_072-byte buffer; a larger maximum is
        // kept.
        val bufferSize = MergeFormat.optInt(format, MediaFormat.KEY_MAX_INPUT_SIZE, 128 * 1024)
            .coerceAtLeast(128 * 1024)
        val buffer = ByteBuffer.allocate(bufferSize)
        val info = MediaCodec.BufferInfo()
        var firstSampleUs = -1L
        var copied = 0
        try {
            // Back up from the requested start to a sample at or before it,
            // stepping back in doubling hops when the seek lands late.
            seekAtOrBefore(extractor, fromUs)
            do {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val pts = extractor.sampleTime
                // The end is exclusive: a packet stamped exactly at toUs is not copied.
                if (pts >= toUs) break
                // In a do-while, continue still runs advance(), so skipped packets do not stall
                // the loop.
                if (pts < fromUs - FRAME_SLACK_US) continue

                if (firstSampleUs < 0L) firstSampleUs = pts
                info.offset = 0
                info.size = size
                // The first copied packet becomes time zero and later ones keep their spacing.
                info.presentationTimeUs = pts - firstSampleUs
                info.flags = extractor.sampleFlags
                muxer.writeSampleData(track, buffer, info)
                copied++
            } while (extractor.advance())

            // Throws before stop(), so a file with no samples is never finished; cut() then
            // deletes it.
            check(copied > 0) { "Nothing was copied" }
            muxer.stop()
        } finally {
            // A failure on release is swallowed so it cannot hide the exception already in flight.
            runCatching { muxer.release() }
        }
        return firstSampleUs.coerceAtLeast(0L)
    }

    /**
     * Positions the extractor at a sample whose timestamp is at or before
     * [targetUs]. Steps back in doubling hops until the seek lands there or
     * the seek target reaches the start of the recording.
     */
    private fun seekAtOrBefore(extractor: MediaExtractor, targetUs: Long) {
        var stepBackUs = 0L
        while (true) {
            // E.g. a target of 12 s tries 12 s, then 7 s, then 2 s, then 0.
            val target = (targetUs - stepBackUs).coerceAtLeast(0L)
            extractor.seekTo(target, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val landedUs = extractor.sampleTime
            // At target 0 the position is accepted wherever it landed, so the loop always ends.
            if (landedUs in 0L..targetUs || target == 0L) {
                if (stepBackUs > 0L) {
                    AppLogger.i(TAG, "Seek landed late; stepped back ${stepBackUs / 1000} ms to reach the start")
                }
                return
            }
            // Hops grow 5 s, 10 s, 20 s, 40 s until the target reaches 0.
            stepBackUs = if (stepBackUs == 0L) SEEK_STEP_US else stepBackUs * 2
        }
    }

    // First step back when a seek lands late; later steps double it.
    private const val SEEK_STEP_US = 5_000_000L
    // Samples this far before the start are still copied.
    private const val FRAME_SLACK_US = 25_000L

}
