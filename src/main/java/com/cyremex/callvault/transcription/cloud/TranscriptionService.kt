package com.cyremex.callvault.transcription.cloud

/**
 * Where a saved call gets its transcript, and therefore which engine the queue hands work to.
 */
enum class TranscriptionService(val key: String, val preset: CloudPreset?) {

    /** The default: transcription on this phone. */
    ON_DEVICE("on_device", null),

    /** The recommended hosted service. */
    GROQ(
        "groq",
        CloudPreset(
            displayName = "Groq",
            baseUrl = "https://api.groq.com/openai/v1",
            model = "whisper-large-v3-turbo",
            keyPageUrl = "https://console.groq.com/keys",
        ),
    ),

    /**
     * fromKey matches on the key string, so renaming a key sends any value saved under the old key
     * to DEFAULT.
     */
    OPENROUTER(
        "openrouter",
        CloudPreset(
            displayName = "OpenRouter",
            baseUrl = "https://openrouter.ai/api/v1",
            model = "microsoft/mai-transcribe-2",
            keyPageUrl = "https://openrouter.ai/keys",
        ),
    ),

    /** A user-supplied endpoint, with no preset. */
    CUSTOM("custom", null);

    /** Whether audio leaves the device. Everything but [ON_DEVICE] does. */
    val isCloud: Boolean get() = this != ON_DEVICE

    companion object {
        /**
         * DEFAULT is also the fallback in fromKey, so changing it changes where null or unknown
         * keys land.
         */
        val DEFAULT = ON_DEVICE

        /**
         * RECOMMENDED is not DEFAULT: the default keeps audio on the phone.
         */
        val RECOMMENDED = GROQ

        /**
         * Unknown keys fall back to the default rather than throwing: a service is a setting, and a
         * setting must never block the queue because of an unknown string.
         */
        fun fromKey(key: String?): TranscriptionService =
            entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
