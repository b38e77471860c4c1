package com.cyremex.callvault.data.clips

/**
 * What a clip's file is called.
 */
object ClipNaming {

    // Characters that have no place in a file name: path separators,
    // wildcards, quotes and control characters.
    private val UNSAFE = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    // Unicode format characters (Cf): zero-width spaces, joiners, direction
    // marks and the like.
    private val FORMAT = Regex("\\p{Cf}")

    /** Enough to name a file by; long names are clipped, not rejected. */
    private const val MAX_BASE = 80

    /** A safe file name built from [name] and the clip's time range. */
    fun fileName(name: String, range: ClipRange, extension: String): String {
        // Format characters are removed before unsafe ones are replaced, so they vanish instead of
        // becoming underscores. Trimming comes before the length limit.
        val cleaned = name
            .replace(FORMAT, "")
            .replace(UNSAFE, "_")
            .trim()
            .take(MAX_BASE)
        val stem = cleaned.ifEmpty { "clip" }
        // Colons in the clock times become hyphens, because ':' is not allowed in the name.
        return "$stem (${ClipRange.clock(range.startMs).replace(':', '-')} – " +
            "${ClipRange.clock(range.endMs).replace(':', '-')}).$extension"
    }
}
