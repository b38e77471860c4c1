package com.cyremex.callvault.data.waveform

/**
 * Pure decision for whether the waveform-precompute job may draw a file now.
 *
 * While a call or a transcription is in flight the drawing is deferred, not reported failed.
 * With neither running, the draw runs freely.
 */
object WaveformDrawPolicy {
    /** What [decide] can tell the worker to do. */
    enum class Decision {
        /** Nothing else is running — draw now. */
        DRAW,

        /** Something is running — defer the whole job. */
        WAIT,
    }

    /**
     * [Decision.DRAW] when there is nothing to wait for: no call in progress ([callInProgress], from
     * `AudioManager.mode != MODE_NORMAL`) and no transcription running ([transcribing], from
     * [com.cyremex.callvault.transcription.TranscriptionEngine.isRunning]); otherwise [Decision.WAIT].
     */
    fun decide(callInProgress: Boolean, transcribing: Boolean): Decision = if (callInProgress || transcribing) Decision.WAIT else Decision.DRAW
}
