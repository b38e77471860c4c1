package com.cyremex.callvault.server.speakers

/**
 * Finds who speaks when in one chunk of interleaved 2-channel PCM: each 20 ms frame reads as A,
 * B, both or silence by its channel levels, and a new state becomes a turn once it has lasted
 * [HOLD_MS], so short blips and breaths do not split a turn. Turn times are chunk-local.
 */
class SpeakerTurnDetector(private val sampleRate: Int) {
    private val frameSamples = (sampleRate / 50).coerceAtLeast(1)
    private val holdFrames = (HOLD_MS / 20).toInt()
    private val turns = mutableListOf<SpeakerTurn>()
    private var frameIndex = 0
    private var current: SpeakerChannel? = null
    private var pending: SpeakerChannel? = null
    private var pendingSince = 0
    private var pendingCount = 0

    /** Adds [length] interleaved samples of [pcm]. */
    fun accept(pcm: ShortArray, length: Int) {
        val frames = length / 2
        var start = 0
        while (start + frameSamples <= frames) {
            step(classify(pcm, start))
            start += frameSamples
        }
    }

    /** The turns found, in order; a chunk too short to settle on a state gives none. */
    fun finish(): List<SpeakerTurn> = turns.toList()

    private fun classify(pcm: ShortArray, start: Int): SpeakerChannel {
        val a = ChannelLevels.rms(pcm, start, frameSamples, 0)
        val b = ChannelLevels.rms(pcm, start, frameSamples, 1)
        return when {
            ChannelLevels.dominates(a, b) -> SpeakerChannel.A
            ChannelLevels.dominates(b, a) -> SpeakerChannel.B
            a >= ChannelLevels.VOICE_RMS && b >= ChannelLevels.VOICE_RMS -> SpeakerChannel.BOTH
            a >= ChannelLevels.VOICE_RMS -> SpeakerChannel.A
            b >= ChannelLevels.VOICE_RMS -> SpeakerChannel.B
            else -> SpeakerChannel.SILENCE
        }
    }

    private fun step(state: SpeakerChannel) {
        val index = frameIndex++
        if (state == current) {
            pending = null
            pendingCount = 0
            return
        }
        if (state != pending) {
            pending = state
            pendingSince = index
            pendingCount = 0
        }
        pendingCount++
        if (pendingCount >= holdFrames) {
            current = state
            turns += SpeakerTurn(startMs = pendingSince * frameSamples * 1000L / sampleRate, channel = state)
            pending = null
            pendingCount = 0
        }
    }

    private companion object {
        const val HOLD_MS = 200L
    }
}
