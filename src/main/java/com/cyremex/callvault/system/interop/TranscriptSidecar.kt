package com.cyremex.callvault.system.interop

/** The transcript text file kept beside a recording when the setting is on. */
object TranscriptSidecar {
    /** `call.ogg` gives `call.md`. */
    fun sidecarNameFor(name: String): String = name.substringBeforeLast('.') + ".md"
}
