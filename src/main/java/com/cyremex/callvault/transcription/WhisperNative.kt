package com.cyremex.callvault.transcription

/**
 * JNI binding to the native whisper.cpp wrapper, loaded from the
 * `whispercv` library.
 */
object WhisperNative {

    /**
     * Runs once, on first use of this object, so the library is always loaded before any external
     * call; if it cannot be found, that first use throws UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("whispercv")
    }

    /** Creates a model context from the model at [modelPath] and returns its handle. */
    external fun initContext(modelPath: String, libDir: String): Long

    /** Frees the model context. */
    external fun freeContext(ptr: Long)

    /** Returns the native system information string. */
    external fun systemInfo(libDir: String): String

    /**
     * Runs transcription of [audio] on the context [ptr].
     *
     * vadModelPath = path to the VAD model, or an empty string.
     *
     * beamSize = beam size used for decoding.
     *
     * maxTextCtx = maximum text context size.
     */
    external fun transcribe(
        ptr: Long,
        audio: FloatArray,
        threads: Int,
        language: String,
        prompt: String,
        vadModelPath: String,
        beamSize: Int,
        maxTextCtx: Int,
    )

    /** Asks the running transcription to abort. */
    external fun requestAbort()

    /** Progress of the current transcription in percent. */
    external fun progressPercent(): Int

    /** Result accessors for the segments of the last transcription. */
    external fun segmentCount(ptr: Long): Int
    /**
     * Start and end times are in milliseconds, taken from the context [ptr] after transcribe
     * returns.
     */
    external fun segmentStartMs(ptr: Long, index: Int): Long
    external fun segmentEndMs(ptr: Long, index: Int): Long
    external fun segmentText(ptr: Long, index: Int): String

    /** Word-level data for segment [index], encoded as a single string. */
    external fun segmentWords(ptr: Long, index: Int): String

    /** Result accessors for the speech segments detected by VAD. */
    external fun vadSegmentStartMs(ptr: Long, index: Int): Long
    external fun vadSegmentEndMs(ptr: Long, index: Int): Long
    /**
     * Count of VAD segments; it bounds the index passed to the two accessors above.
     */
    external fun vadSegmentCount(ptr: Long): Int
}
