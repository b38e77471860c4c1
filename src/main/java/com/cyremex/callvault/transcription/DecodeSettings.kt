package com.cyremex.callvault.transcription

/**
 * How a decode pass is allowed to behave.
 */
data class DecodeSettings(
    /** Decoder beam width. 1 is greedy search. */
    val beamSize: Int = 1,
    /**
     * How much of the decoder's own previous output it may condition on.
     *
     * Must be -1 or greater; -1 is the default.
     */
    val maxTextCtx: Int = -1,
    /** Whether a VAD gate filters the audio before it is decoded. */
    val useVad: Boolean = true
) {
    /**
     * Bad values fail at construction with IllegalArgumentException, so an invalid setting can
     * never reach a decode pass.
     */
    init {
        require(beamSize >= 1) { "beamSize must be >= 1, was $beamSize" }
        require(maxTextCtx >= -1) { "maxTextCtx must be >= -1, was $maxTextCtx" }
    }

    /** One-line summary for logs. */
    override fun toString(): String =
        "beam=$beamSize ctx=$maxTextCtx vad=${if (useVad) "on" else "off"}"

    companion object {
        /**
         * Greedy search, default text context and VAD on.
         */
        val DEFAULT = DecodeSettings()
    }
}
