package com.cyremex.callvault.transcription.model

/**
 * The offline speech models — Whisper ggml weights from Hugging Face,
 * pinned by SHA-256 and size.
 *
 * The default model is [LARGE_V3_TURBO_Q8_0].
 *
 * seedLoadMs is a load-time estimate derived from the file size alone.
 */
enum class TranscriptionModel(

    /** The model's stable id. */

    override val id: String,

    /** The model's file name. */

    override val fileName: String,

    override val url: String,

    override val sha256: String,

    override val sizeBytes: Long,

    /** The model's real-time factor. */

    val realTimeFactor: Double,

    /**
     * The one language this model transcribes, or null for a MULTILINGUAL
     * model. A non-null value is what fences [TranscriptionModelOffer] — see
     * there.
     */
    val language: String? = null,
) : DownloadableModel {
    SMALL_Q5_1(
        id = "small-q5_1",
        fileName = "ggml-small-q5_1.bin",
        url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin",
        sha256 = "ae85e4a935d7a567bd102fe55afc16bb595bdb618e11b2fc7591bc08120411bb",
        sizeBytes = 190_085_487L,
        realTimeFactor = 0.99,
    ),
    /**
     * Same sizeBytes as the Persian entry, so checkSize cannot tell the two apart and only the
     * sha256 separates them.
     */
    LARGE_V3_TURBO_Q5_0(
        id = "large-v3-turbo-q5_0",
        fileName = "ggml-large-v3-turbo-q5_0.bin",
        url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-large-v3-turbo-q5_0.bin",
        sha256 = "394221709cd5ad1f40c46e6031ca61bce88931e6e088c188294c6d5a55ffa7e2",
        sizeBytes = 574_041_195L,
        realTimeFactor = 2.16,
    ),
    /**
     * The Persian-tuned turbo. [TranscriptionModelOffer] fences it by
     * [language].
     */
    LARGE_V3_TURBO_PERSIAN_Q5_0(
        id = "large-v3-turbo-persian-q5_0",
        fileName = "ggml-large-v3-turbo-persian-q5_0.bin",
        // Pinned to a commit rather than a moving branch, so the file
        // cannot change under its digest.
        url = "https://huggingface.co/example-user/whisper-large-v3-turbo-persian-ggml" +
            "/resolve/28739ad1094c007d67fc7e2276b1e9b709d58e2d/" +
            "ggml-large-v3-turbo-persian-q5_0.bin",
        sha256 = "d832fe5cd81c756bc1962765cff4a33cacde00a7701809837875245870b6d5a8",
        sizeBytes = 574_041_195L,
        realTimeFactor = 2.16,
        language = "fa",
    ),
    LARGE_V3_TURBO_Q8_0(
        id = "large-v3-turbo-q8_0",
        fileName = "ggml-large-v3-turbo-q8_0.bin",
        url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-large-v3-turbo-q8_0.bin",
        sha256 = "317eb69c11673c9de1e1f0d459b253999804ec71ac4c23c17ecf5fbe24e259a1",
        sizeBytes = 874_188_075L,
        realTimeFactor = 1.1,
    ),
    /**
     * Entry order is catalogue order, which sets the first match in checkSize and the order of
     * offered().
     */
    ;

    /**
     * Integer division truncates. For example, 874_188_075 / 200_000 gives 4370 ms, and SMALL_Q5_1
     * gives 950 ms.
     */
    val seedLoadMs: Long get() = sizeBytes / SEED_LOAD_BYTES_PER_MS

    companion object {

        /**
         * The default has a null language, so it is always offered.
         */
        val DEFAULT = LARGE_V3_TURBO_Q8_0

        /** bytes ÷ this = seed load ms. */
        private const val SEED_LOAD_BYTES_PER_MS = 200_000L

        /**
         * A null or unknown id gives null and does not fall back to DEFAULT.
         */
        fun fromId(id: String?): TranscriptionModel? = entries.firstOrNull { it.id == id }
    }
}
