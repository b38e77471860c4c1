package com.cyremex.callvault.server.speakers

import java.util.Locale

/**
 * How distinct the two channels of a recording read.
 *
 * [correlation] is the Pearson correlation of the two channels' frame levels (1 when one channel
 * is a copy of the other); [dominantShare] is the share of voiced frames in which one channel is
 * clearly louder than the other; [voicedFrames] counts the frames with speech on either side.
 */
data class StereoSeparation(
    val correlation: Double,
    val dominantShare: Double,
    val voicedFrames: Int,
) {
    /** Whether the channels are distinct enough to stand for the two speakers. */
    val mayLabelSpeakers: Boolean
        get() = voicedFrames >= MIN_VOICED_FRAMES && correlation < MAX_CORRELATION && dominantShare >= MIN_DOMINANT_SHARE

    override fun toString(): String = String.format(
        Locale.ROOT,
        "%s (correlation %.2f, one side louder in %.0f%% of %d voiced frames)",
        if (mayLabelSpeakers) "separate" else "mixed",
        correlation,
        dominantShare * 100,
        voicedFrames,
    )

    companion object {
        /** One second of 20 ms frames. */
        const val MIN_VOICED_FRAMES = 50
        const val MAX_CORRELATION = 0.9
        const val MIN_DOMINANT_SHARE = 0.5
    }
}
