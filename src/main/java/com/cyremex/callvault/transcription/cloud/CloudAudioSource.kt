package com.cyremex.callvault.transcription.cloud

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Reads a recording's bytes back from its content URI, and provides the range-limited slice that is
 * uploaded for the cloud pass.
 *
 * The slice is remuxed straight from the source (`MediaExtractor` → `MediaMuxer`, stream-copy, no
 * re-encode) into a temporary file in the given cache directory, read back into a byte array, and the
 * temporary file is deleted in a `finally`.
 */
object CloudAudioSource {

    private const val BUFFER_BYTES = 262144
    private const val US_PER_MS = 1000L

    /** The remuxed bytes and the start time (ms) of the slice's first sample; empty bytes at the
     * requested start when no sample fell in the range. */
    data class Cut(val bytes: ByteArray, val startMs: Long) {
        override fun equals(other: Any?): Boolean = this === other

        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /** The picked file's display name, size, and audio-track mime + channel count. */
    data class Probe(val fileName: String?, val sizeBytes: Long, val trackMime: String?, val channels: Int)

    fun probe(context: Context, uri: Uri): Probe {
        var name: String? = null
        var openSize = -1L
        runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                    if (!cursor.isNull(1)) openSize = cursor.getLong(1)
                }
            }
        }
        val size = openSize.takeIf { it >= 0 }
            ?: runCatching { context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } }.getOrNull()
            ?: 0L
        val (mime, channels) = runCatching { trackInfo(context, uri) }.getOrDefault(null to 0)
        return Probe(name ?: uri.lastPathSegment, size.coerceAtLeast(0), mime, channels)
    }

    /** mime + channels of the file's first audio track; null/0 when there isn't one. */
    @Throws(IOException::class)
    private fun trackInfo(context: Context, uri: Uri): Pair<String?, Int> {
        val extractor = MediaExtractor()
        return try {
            context.contentResolver.openFileDescriptor(uri, "r")
                ?.use { extractor.setDataSource(it.fileDescriptor) }
            val index = audioTrack(extractor) ?: return null to 0
            val format = extractor.getTrackFormat(index)
            val channels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else {
                0
            }
            format.getString(MediaFormat.KEY_MIME) to channels
        } finally {
            extractor.release()
        }
    }

    /** Whole source as bytes. */
    fun readAll(context: Context, uri: Uri): ByteArray =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Cannot open the recording")

    /**
     * The bytes for [fromMs, toMs] (`toMs == Long.MAX_VALUE` means "to end"), stream-copied into a
     * container of [outputFormat] with timestamps rebased to the first sample, plus the start time of
     * that first sample. Null when the source has no audio track.
     */
    fun remux(context: Context, uri: Uri, fromMs: Long, toMs: Long, outputFormat: Int, cacheDir: java.io.File): Cut? {
        val extractor = MediaExtractor()
        val temporary = java.io.File.createTempFile("cloud-pass", ".bin", cacheDir)
        return try {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { extractor.setDataSource(it.fileDescriptor) }
            val track = audioTrack(extractor) ?: return null
            extractor.selectTrack(track)
            extractor.seekTo(fromMs * US_PER_MS, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val muxer = MediaMuxer(temporary.absolutePath, outputFormat)
            var baseUs = -1L
            try {
                val muxTrack = muxer.addTrack(extractor.getTrackFormat(track))
                muxer.start()
                val buffer = ByteBuffer.allocate(BUFFER_BYTES)
                val info = MediaCodec.BufferInfo()
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    val sampleUs = extractor.sampleTime
                    if (size < 0 || sampleUs < 0) break
                    if (toMs != Long.MAX_VALUE && sampleUs > toMs * US_PER_MS) break
                    if (baseUs < 0) baseUs = sampleUs
                    info.set(0, size, sampleUs - baseUs, extractor.sampleFlags)
                    muxer.writeSampleData(muxTrack, buffer, info)
                    extractor.advance()
                }
                // A muxer that got no sample fails to stop; the empty result below stands for it.
                if (baseUs >= 0) muxer.stop() else runCatching { muxer.stop() }
            } finally {
                muxer.release()
            }
            if (baseUs < 0) Cut(ByteArray(0), fromMs)
            else Cut(temporary.readBytes(), baseUs / US_PER_MS)
        } finally {
            extractor.release()
            temporary.delete()
        }
    }

    private fun audioTrack(extractor: MediaExtractor): Int? {
        for (index in 0 until extractor.trackCount) {
            if (extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                return index
            }
        }
        return null
    }
}
