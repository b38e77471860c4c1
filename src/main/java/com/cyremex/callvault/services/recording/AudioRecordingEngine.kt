package com.cyremex.callvault.services.recording

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.cyremex.callvault.R
import com.cyremex.callvault.integrations.scrcpy.OggOpusWriter
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioStream
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.services.recording.handoff.HandoffEarlyEnd
import com.cyremex.callvault.system.diagnostics.CallEndLog
import com.cyremex.callvault.utils.AppLogger
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer

/**
 * One recording session's pipeline: it asks the recorder to capture, reads the encoded audio it
 * streams back and muxes it into the recording's file (Opus into Ogg, AAC into MP4), dropping what
 * arrives while paused. With the handoff, a stream that ends is handled as [HandoffEarlyEnd]
 * decides: the capture is rebuilt into the same file, finalised after a stop, or ended.
 */
class AudioRecordingEngine(
    private val context: Context,
    /** The codec the recording is encoded with, which also gives its file extension. */
    val currentCodecEnum: ScrcpyAudioCodec,
) {
    private val clock = RecordingClock()
    private var stream: ScrcpyAudioStream? = null
    private var thread: Thread? = null

    @Volatile
    private var paused = false

    @Volatile
    private var failure: Throwable? = null

    @Volatile
    private var stopRequested = false

    /** Whether the recorder accepted the stop; null while none was asked. */
    @Volatile
    private var stopAccepted: Boolean? = null

    /** Encoded audio bytes written to the file so far. */
    @Volatile
    var lastCapturedByteCount: Long = 0L
        private set

    val isPaused: Boolean get() = paused

    /**
     * Starts capturing with the recorder [options] into the document [uri].
     *
     * @throws PipelineInitializationException when there is no recorder or it refuses to capture.
     */
    fun start(uri: Uri, options: Map<String, String>, handoff: Boolean = false) {
        val service = RecorderConnection.service ?: throw PipelineInitializationException(
            context.getString(R.string.recording_error_start_failed),
            "No recorder connection",
        )
        val request = options + ("audio_codec" to currentCodecEnum.cliKey)
        val audio = try {
            service.startCapture(request)
        } catch (e: IOException) {
            throw PipelineInitializationException(
                context.getString(R.string.recording_error_start_failed),
                "The recorder did not start a capture: ${e.message}",
                e,
            )
        }
        if (audio.codec != currentCodecEnum) {
            audio.close()
            throw PipelineInitializationException(
                context.getString(R.string.recording_error_start_failed),
                "The recorder streams ${audio.codec}, not $currentCodecEnum",
            )
        }
        val sink = try {
            openSink(uri)
        } catch (e: Exception) {
            audio.close()
            throw PipelineInitializationException(
                context.getString(R.string.recording_error_file_creation),
                "Could not open the recording file: ${e.message}",
                e,
            )
        }
        stream = audio
        clock.start()
        thread = Thread({ pump(audio, sink, request, handoff) }, "cv-recording-engine").apply {
            isDaemon = true
            start()
        }
    }

    fun pause() {
        paused = true
        clock.pause()
    }

    fun resume() {
        paused = false
        clock.resume()
    }

    /** Recorded audio time so far, pauses left out; null before the start. */
    fun elapsedMs(): Long? = clock.audioElapsedMs()

    /**
     * Stops the capture and waits for the file to be finished. Returns false when the capture
     * failed on the way.
     */
    fun stop(): Boolean {
        stopRequested = true
        runCatching { stopAccepted = RecorderConnection.service?.stopCapture() }
            .onFailure { AppLogger.w(TAG, "Could not ask the recorder to stop: ${it.message}") }
        val worker = thread
        worker?.join(STOP_WAIT_MS)
        if (worker?.isAlive == true) {
            // The recorder did not end the stream; closing it ends the pump.
            runCatching { stream?.close() }
            worker.join(STOP_WAIT_MS)
        }
        clock.reset()
        failure?.let { AppLogger.w(TAG, "The capture ended with an error: ${it.message}") }
        return failure == null
    }

    private fun pump(first: ScrcpyAudioStream, sink: Sink, options: Map<String, String>, handoff: Boolean) {
        var audio = first
        var rearms = 0
        try {
            while (true) {
                var threw: IOException? = null
                try {
                    while (true) {
                        val packet = audio.next() ?: break
                        if (packet.isConfig) {
                            // A rebuilt capture sends its set-up again; the file has it already.
                            if (rearms == 0) sink.config(packet.data)
                            continue
                        }
                        if (paused) continue
                        sink.audio(packet.data, packet.ptsUs)
                        lastCapturedByteCount += packet.data.size
                    }
                } catch (e: IOException) {
                    threw = e
                }
                runCatching { audio.close() }
                failure = threw
                if (!handoff) break
                var outcome = HandoffEarlyEnd.decide(threw != null, rearms, MAX_REARMS, stopRequested)
                if (outcome == HandoffEarlyEnd.Outcome.REBUILD) {
                    rearms++
                    val next = runCatching { RecorderConnection.service!!.startCapture(options) }.getOrNull()
                    if (next == null) outcome = HandoffEarlyEnd.Outcome.REBUILD_FAILED else audio = next.also { stream = it }
                }
                val exit = threw?.let { "error: ${it.message}" } ?: "end of stream"
                CallEndLog.record(
                    context,
                    HandoffEarlyEnd.timelineLine(exit, outcome, rearms, MAX_REARMS, clock.audioElapsedMs() ?: 0L, stopAccepted),
                )
                if (outcome != HandoffEarlyEnd.Outcome.REBUILD) break
            }
        } finally {
            runCatching { sink.close() }.onFailure { if (failure == null) failure = it }
            runCatching { audio.close() }
        }
    }

    private fun openSink(uri: Uri): Sink = when (currentCodecEnum) {
        ScrcpyAudioCodec.OPUS -> {
            val out = context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("no output stream")
            OggSink(OggOpusWriter(out))
        }
        ScrcpyAudioCodec.AAC -> {
            val pfd = context.contentResolver.openFileDescriptor(uri, "rwt") ?: throw IOException("no descriptor")
            Mp4Sink(MediaMuxer(pfd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), pfd)
        }
    }

    private interface Sink : Closeable {
        fun config(data: ByteArray)
        fun audio(data: ByteArray, ptsUs: Long)
    }

    private class OggSink(private val writer: OggOpusWriter) : Sink {
        override fun config(data: ByteArray) = writer.writeHead(data)
        override fun audio(data: ByteArray, ptsUs: Long) = writer.writePacket(data)
        override fun close() = writer.close()
    }

    private class Mp4Sink(private val muxer: MediaMuxer, private val pfd: Closeable) : Sink {
        private var track = -1
        private var firstPtsUs = -1L

        override fun config(data: ByteArray) {
            if (track >= 0) return
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, channelsOf(data))
            format.setByteBuffer("csd-0", ByteBuffer.wrap(data))
            track = muxer.addTrack(format)
            muxer.start()
        }

        override fun audio(data: ByteArray, ptsUs: Long) {
            if (track < 0) return
            if (firstPtsUs < 0) firstPtsUs = ptsUs
            val info = MediaCodec.BufferInfo().apply { set(0, data.size, ptsUs - firstPtsUs, 0) }
            muxer.writeSampleData(track, ByteBuffer.wrap(data), info)
        }

        override fun close() {
            try {
                if (track >= 0) muxer.stop()
                muxer.release()
            } finally {
                pfd.close()
            }
        }

        /** The channel count in an AAC AudioSpecificConfig. */
        private fun channelsOf(config: ByteArray): Int =
            if (config.size >= 2) ((config[1].toInt() shr 3) and 0x0f).coerceAtLeast(1) else 1
    }

    private companion object {
        const val TAG = "CV:RecordingEngine"
        const val STOP_WAIT_MS = 5_000L
        /** The rebuilds a handoff capture may use in one recording. */
        const val MAX_REARMS = 3
        const val SAMPLE_RATE = 48_000
    }
}
