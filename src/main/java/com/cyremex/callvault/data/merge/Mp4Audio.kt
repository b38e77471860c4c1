package com.cyremex.callvault.data.merge

import java.io.File
import java.io.FileOutputStream
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.muxer.tracks.AppendTrack
import org.mp4parser.muxer.tracks.ClippedTrack

/**
 * MP4 (AAC in .m4a) joined and cut by whole samples, through the mp4parser library (pure Java,
 * so the same code runs on the phone and in the JVM tests).
 */
internal object Mp4Audio {

    fun isMp4(bytes: ByteArray): Boolean = bytes.size >= 8 && String(bytes, 4, 4, Charsets.US_ASCII) == "ftyp"

    fun audioTrack(file: File): Track =
        MovieCreator.build(file.absolutePath).tracks.firstOrNull { it.handler == "soun" }
            ?: error("No audio track in ${file.name}")

    /** The track's length in microseconds. */
    fun durationUs(track: Track): Long =
        track.sampleDurations.sum() * 1_000_000L / track.trackMetaData.timescale

    /** Microseconds of the first [count] samples of [track]. */
    fun durationUs(track: Track, count: Int): Long =
        track.sampleDurations.take(count).sum() * 1_000_000L / track.trackMetaData.timescale

    fun write(track: Track, output: File) {
        val movie = Movie().apply { addTrack(track) }
        FileOutputStream(output).use { out -> DefaultMp4Builder().build(movie).writeContainer(out.channel) }
    }

    fun append(tracks: List<Track>): Track = AppendTrack(*tracks.toTypedArray())

    fun slice(track: Track, fromSample: Long, toSample: Long): Track = ClippedTrack(track, fromSample, toSample)
}
