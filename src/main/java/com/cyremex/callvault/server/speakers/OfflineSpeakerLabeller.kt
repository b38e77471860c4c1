package com.cyremex.callvault.server.speakers

/**
 * Feeds 2-channel decoded PCM chunks into a [StereoSeparationMeter] and a
 * [SpeakerTurnDetector] per chunk. At [finish] time the chunks' local turns
 * are stitched onto one recording-wide timeline via [SpeakerTurnMerge], but
 * only when the measured separation allows labelling speakers.
 *
 * Call [accept] once per decoded chunk, passing that chunk's start time as
 * `startMs`. Chunks need not arrive in order; they are sorted by `startMs`
 * when stitched. Chunks that are not 2-channel, empty, or have no sample
 * rate are ignored.
 */
class OfflineSpeakerLabeller {

    private val meter = StereoSeparationMeter()
    private val chunks = mutableListOf<Pair<Long, List<SpeakerTurn>>>()

    fun accept(pcm: ShortArray, length: Int, channels: Int, sampleRate: Int, startMs: Long) {
        // Skipped chunks feed neither the meter nor the timeline.
        if (channels != STEREO || length <= 0 || sampleRate <= 0) return
        // The meter accumulates over all chunks, so the gate in finish reflects the whole
        // recording.
        meter.accept(pcm, length, channels)
        // A fresh detector per chunk gives chunk-local turn times, offset later by startMs.
        val detector = SpeakerTurnDetector(sampleRate)
        detector.accept(pcm, length)
        chunks.add(startMs to detector.finish())
    }

    /** Raw separation reading for everything accepted so far -- the gate itself is [finish]. */
    fun separation(): StereoSeparation = meter.separation()

    /** Recording-relative turns, or an empty list when [StereoSeparation.mayLabelSpeakers] is false. */
    fun finish(): List<SpeakerTurn> {
        // Chunks are kept regardless. Only this gate, read at finish time, decides whether any
        // turns come out.
        if (!separation().mayLabelSpeakers) return emptyList()
        return SpeakerTurnMerge.stitch(chunks)
    }

    private companion object {
        const val STEREO = 2
    }
}
