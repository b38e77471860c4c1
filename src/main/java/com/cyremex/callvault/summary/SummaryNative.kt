package com.cyremex.callvault.summary

/**
 * JNI binding to the native language-model runtime that writes summaries, loaded from the
 * `summarycv` library.
 */
object SummaryNative {

    init {
        System.loadLibrary("summarycv")
    }

    /**
     * Writes a summary of [transcript] in [language] (an ISO 639-1 code) with the model at
     * [modelPath], following [instructions], with decoding constrained by [grammar] (GBNF).
     * Returns the generated text, or an empty string when aborted or the model can't be loaded.
     */
    external fun generate(
        modelPath: String,
        instructions: String,
        transcript: String,
        language: String,
        grammar: String,
        threads: Int,
    ): String

    /** Asks the running generation to abort. */
    external fun requestAbort()

    /** Progress of the current generation in percent. */
    external fun progressPercent(): Int
}
