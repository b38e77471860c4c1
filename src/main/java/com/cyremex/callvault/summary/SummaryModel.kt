package com.cyremex.callvault.summary

import com.cyremex.callvault.transcription.model.DownloadableModel

/**
 * The on-device summary models: instruction-tuned language model weights (GGUF) from Hugging
 * Face, pinned by SHA-256 and size like the transcription models.
 *
 * The default model is [QWEN2_5_1_5B_INSTRUCT_Q4_K_M].
 */
enum class SummaryModel(
    override val id: String,
    override val fileName: String,
    override val url: String,
    override val sha256: String,
    override val sizeBytes: Long,

    /** About how much memory the model needs while it writes a summary. */
    val peakMemoryBytes: Long,
) : DownloadableModel {
    // The size and digest could not be checked against the served file on the machine this
    // was written on (no network); confirm them before a release.
    QWEN2_5_1_5B_INSTRUCT_Q4_K_M(
        id = "qwen2.5-1.5b-instruct-q4_k_m",
        fileName = "qwen2.5-1.5b-instruct-q4_k_m.gguf",
        url = "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/main/qwen2.5-1.5b-instruct-q4_k_m.gguf",
        sha256 = "6a1a2eb6d15622bf3c96857206351ba97e1af16c30d7a74ee38970e434e9407e",
        sizeBytes = 1_117_320_736L,
        peakMemoryBytes = 1_800_000_000L,
    );

    companion object {
        /** The model the settings offer. */
        val DEFAULT: SummaryModel = QWEN2_5_1_5B_INSTRUCT_Q4_K_M
    }
}
