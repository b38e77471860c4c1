package com.cyremex.callvault.data

/** When recordings are transcribed. */
enum class TranscriptionMode(val key: String) {
    /** Only when the user asks for it. */
    MANUAL("manual"),

    /** Right after each call is saved. */
    AFTER_EACH_CALL("after_each_call"),

    /** In a daily batch at the chosen time. */
    AUTOMATIC("automatic");

    companion object {
        /** Null or unknown keys fall back to [MANUAL], which never starts work on its own. */
        fun fromKey(key: String?): TranscriptionMode = entries.firstOrNull { it.key == key } ?: MANUAL
    }
}
