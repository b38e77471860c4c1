package com.cyremex.callvault.data.recordings

/**
 * The audio we will accept for import. Pure — touches no device API, so it can be verified without one.
 */
object ImportableAudio {

    /**
     * The extensions we accept, each with the MIME type its file is stored under.
     */
    private val ACCEPTED: Map<String, String> = mapOf(
        "opus" to "audio/ogg",
        "ogg" to "audio/ogg",
        "oga" to "audio/ogg",
        "m4a" to "audio/mp4",
        "mp4" to "audio/mp4",
        "aac" to "audio/aac",
        "mp3" to "audio/mpeg",
        "wav" to "audio/wav",
    )

    val ACCEPTED_EXTENSIONS: Set<String> = ACCEPTED.keys

    /** Whether we will import a file with this name. Pure, so it is verifiable without a device. */
    fun isAcceptedName(displayName: String?): Boolean = extensionOf(displayName) in ACCEPTED

    /** The extension a name takes on our side, and the type its audio is kept under — or null, and we do not
     *  take the file.
     *
     *  The extension decides first; when it is missing or unfamiliar, the given MIME type does.
     */
    fun storedAs(displayName: String?, mimeType: String?): StoredAs? {
        val ext = extensionOf(displayName)
        ACCEPTED[ext]?.let { return StoredAs(requireNotNull(ext), it) }
        // Fall back to the MIME type, ignoring any parameters after ';'.
        val byType = mimeType?.trim()?.lowercase()?.substringBefore(';')?.trim()
        val type = MIME_TO_EXTENSION[byType] ?: return null
        return StoredAs(type, requireNotNull(ACCEPTED[type]))
    }

    /** The extension a type is kept under. */
    private val MIME_TO_EXTENSION: Map<String, String> = mapOf(
        "audio/ogg" to "ogg",
        "audio/opus" to "opus",
        "application/ogg" to "ogg",
        "audio/mp4" to "m4a",
        "audio/m4a" to "m4a",
        "audio/x-m4a" to "m4a",
        "audio/aac" to "aac",
        "audio/mpeg" to "mp3",
        "audio/mp3" to "mp3",
        "audio/wav" to "wav",
        "audio/x-wav" to "wav",
        "audio/wave" to "wav",
        "audio/vnd.wave" to "wav",
    )

    /** What an import is stored as: the extension it is kept under, and the MIME type that goes with it. */
    data class StoredAs(val extension: String, val mimeType: String)

    /** The lower-cased extension of a name, or null when it has none. */
    fun extensionOf(displayName: String?): String? {
        val trimmed = displayName?.trim().orEmpty()
        val dot = trimmed.lastIndexOf('.')
        if (dot <= 0 || dot == trimmed.length - 1) return null
        return trimmed.substring(dot + 1).lowercase()
    }
}
