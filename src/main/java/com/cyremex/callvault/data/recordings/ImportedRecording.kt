package com.cyremex.callvault.data.recordings

/**
 * Recognises imported recordings by their name. An import is stored as
 * `yyyyMMdd_HHmmss.SSS+hhmm_import_<original name>` (or `_import_transcribeonly_` for a file
 * kept only for its transcript), so the original name can be shown again. Pure.
 */
object ImportedRecording {

    /** The time stamp, the import marker, then the original name and the extension. */
    private val IMPORTED = Regex(
        """^\d{8}_\d{6}\.\d{3}[+-]\d{4}_import(?:_transcribeonly)?(?:_(.*?))?(?:\.[A-Za-z0-9]{1,5})?$""",
    )

    fun isImported(displayName: String): Boolean = IMPORTED.matches(displayName)

    /** The original name of an imported file, without its extension; null for any other name. */
    fun labelOf(displayName: String): String? =
        IMPORTED.matchEntire(displayName)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
}
