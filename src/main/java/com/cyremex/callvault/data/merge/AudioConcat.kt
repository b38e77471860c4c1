package com.cyremex.callvault.data.merge

import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToLong

/**
 * Joins recordings of one format into one file without re-encoding them, and cuts a part back
 * out. Ogg/Opus and WAV are rewritten by this code; MP4 (AAC) goes through [Mp4Audio].
 *
 * The inputs must share their codec and channel layout, since the packets are copied as they
 * are.
 */
object AudioConcat {

    /**
     * Where one input landed in the joined file. Frames are audio packets (Ogg/Opus, MP4) or
     * sample frames (WAV); times are in microseconds. [encoderDelayUs] and [encoderPaddingUs]
     * are the input's own priming and end trim, which a part gets back when it is cut out.
     */
    data class PartBoundary(
        val frameStart: Long,
        val frameCount: Long,
        val startTimeUs: Long,
        val durationUs: Long,
        val encoderDelayUs: Long,
        val encoderPaddingUs: Long,
    )

    enum class Container { OGG_OPUS, WAV, MP4 }

    /** The container of [file], from its first bytes; null for one this code cannot join. */
    fun containerOf(file: File): Container? {
        val head = ByteArray(12)
        val n = FileInputStream(file).use { it.read(head) }
        val bytes = head.copyOf(n.coerceAtLeast(0))
        return when {
            OggOpus.isOgg(bytes) -> Container.OGG_OPUS
            Wav.isWav(bytes) -> Container.WAV
            Mp4Audio.isMp4(bytes) -> Container.MP4
            else -> null
        }
    }

    /**
     * Writes [inputs], in order, into [output] as one recording and reports where each landed.
     * Throws when the inputs differ in container or layout.
     */
    fun concat(inputs: List<File>, output: File): List<PartBoundary> {
        require(inputs.isNotEmpty()) { "Nothing to join" }
        val container = containerOf(inputs.first()) ?: error("Unsupported audio format")
        require(inputs.all { containerOf(it) == container }) { "The recordings are in different formats" }
        return when (container) {
            Container.OGG_OPUS -> concatOgg(inputs, output)
            Container.WAV -> concatWav(inputs, output)
            Container.MP4 -> concatMp4(inputs, output)
        }
    }

    /** Cuts the part described by [part] out of [merged] into [output], as a file of its own. */
    fun cut(merged: File, part: PartBoundary, output: File) {
        when (containerOf(merged) ?: error("Unsupported audio format")) {
            Container.OGG_OPUS -> {
                val stream = OggOpus.read(merged)
                val packets = stream.packets.subList(part.frameStart.toInt(), (part.frameStart + part.frameCount).toInt())
                val delay = samples(part.encoderDelayUs)
                val coded = packets.sumOf { OggOpus.samplesOf(it).toLong() }
                output.outputStream().buffered().use {
                    OggOpus.write(it, OggOpus.withPreSkip(stream.head, delay.toInt()), stream.tags, packets, coded - samples(part.encoderPaddingUs))
                }
            }
            Container.WAV -> {
                val info = Wav.read(merged)
                output.outputStream().buffered().use {
                    Wav.writeHeader(it, info.fmt, part.frameCount * info.blockAlign)
                    Wav.copyRange(merged, info.dataOffset + part.frameStart * info.blockAlign, part.frameCount * info.blockAlign, it)
                }
            }
            Container.MP4 -> {
                val track = Mp4Audio.audioTrack(merged)
                Mp4Audio.write(Mp4Audio.slice(track, part.frameStart, part.frameStart + part.frameCount), output)
            }
        }
    }

    private fun concatOgg(inputs: List<File>, output: File): List<PartBoundary> {
        val streams = inputs.map(OggOpus::read)
        val first = streams.first()
        require(streams.all { it.channels == first.channels && it.mappingFamily == first.mappingFamily }) {
            "The recordings have different channel layouts"
        }
        val boundaries = mutableListOf<PartBoundary>()
        var packetsBefore = 0L
        var samplesBefore = 0L
        for (s in streams) {
            boundaries += PartBoundary(
                frameStart = packetsBefore,
                frameCount = s.packets.size.toLong(),
                startTimeUs = micros((samplesBefore - first.preSkip).coerceAtLeast(0L)),
                durationUs = micros(s.finalGranule - s.preSkip),
                encoderDelayUs = micros(s.preSkip.toLong()),
                encoderPaddingUs = micros(s.padding),
            )
            packetsBefore += s.packets.size
            samplesBefore += s.codedSamples
        }
        // Only the last input's end trim can stay a trim; the others' play through.
        output.outputStream().buffered().use {
            OggOpus.write(it, first.head, first.tags, streams.flatMap { s -> s.packets }, samplesBefore - streams.last().padding)
        }
        return boundaries
    }

    private fun concatWav(inputs: List<File>, output: File): List<PartBoundary> {
        val infos = inputs.map(Wav::read)
        val fmt = infos.first().fmt
        require(infos.all { it.fmt.contentEquals(fmt) }) { "The recordings have different sample formats" }
        val rate = infos.first().sampleRate.toLong()
        var framesBefore = 0L
        val boundaries = infos.map { info ->
            PartBoundary(framesBefore, info.frames, framesBefore * 1_000_000L / rate, info.frames * 1_000_000L / rate, 0L, 0L)
                .also { framesBefore += info.frames }
        }
        output.outputStream().buffered().use { out ->
            Wav.writeHeader(out, fmt, infos.sumOf { it.frames * it.blockAlign })
            inputs.zip(infos).forEach { (file, info) -> Wav.copyRange(file, info.dataOffset, info.frames * info.blockAlign, out) }
        }
        return boundaries
    }

    private fun concatMp4(inputs: List<File>, output: File): List<PartBoundary> {
        val tracks = inputs.map(Mp4Audio::audioTrack)
        var samplesBefore = 0L
        var timeBefore = 0L
        val boundaries = tracks.map { t ->
            val duration = Mp4Audio.durationUs(t)
            PartBoundary(samplesBefore, t.samples.size.toLong(), timeBefore, duration, 0L, 0L).also {
                samplesBefore += t.samples.size
                timeBefore += duration
            }
        }
        Mp4Audio.write(Mp4Audio.append(tracks), output)
        tracks.forEach { runCatching { it.close() } }
        return boundaries
    }

    private fun micros(samples: Long): Long = samples * 1_000_000L / OggOpus.RATE

    private fun samples(micros: Long): Long = (micros * OggOpus.RATE / 1_000_000.0).roundToLong()
}
