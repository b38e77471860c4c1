package com.cyremex.callvault.data.merge

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.FileDescriptor

/** Audio-container helpers shared by the merge and the clip code. */
object MergeFormat {

    /**
     * Opens [fd] and selects its first audio track. The caller releases the extractor.
     * Throws when the file has no audio track.
     */
    fun openAudio(fd: FileDescriptor): Pair<MediaExtractor, MediaFormat> {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(fd)
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    extractor.selectTrack(i)
                    return extractor to format
                }
            }
        } catch (e: Exception) {
            extractor.release()
            throw e
        }
        extractor.release()
        error("No audio track")
    }

    /** The integer [key] of [format], or [default] when the format does not carry it. */
    fun optInt(format: MediaFormat, key: String, default: Int = 0): Int =
        if (format.containsKey(key)) format.getInteger(key) else default

    /** The muxer container for the track: Ogg for Opus, MPEG-4 for AAC and anything else. */
    fun muxerFormatFor(format: MediaFormat): Int =
        if (format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_OPUS) {
            MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG
        } else {
            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        }
}
