package com.cyremex.callvault.transcription

import java.util.Locale

/**
 * The languages the transcription language picker offers. It is deliberately not the full catalog the
 * Whisper model can write, only a selected subset.
 */
object TranscriptionLanguageChoice {
    /**
     * Lowercase two-letter codes, matched against the lowercased locale language.
     */
    val SUPPORTED: List<String> = listOf(
        "he", "en", "ar", "zh", "fr", "de", "hu", "it", "pl", "pt", "ru",
        "es", "vi", "el", "fa", "uk", "ur", "bn",
    )

    /** The per-contact value that defers to the global setting. */
    const val AUTO = "auto"

    /** Obsolete ISO codes a [Locale] may still report, mapped to their current codes. */
    private val LEGACY_LANGUAGE_CODES = mapOf("iw" to "he", "in" to "id", "ji" to "yi")

    /** The locale's language as a plain code such as "pt", or null when it is not in [SUPPORTED]. */
    fun defaultLanguage(locale: Locale = Locale.getDefault()): String? {
        val code = locale.language.lowercase()
        // Example: a locale reporting "iw" becomes "he" and is offered; "in" becomes "id", which
        // is not in SUPPORTED, so the result is null.
        val normalized = LEGACY_LANGUAGE_CODES[code] ?: code
        return normalized.takeIf { it in SUPPORTED }
    }

    /** How an override is stored: the code, or [AUTO] to defer to the global setting. */
    fun encode(language: String?): String = language ?: AUTO

    /**
     * The language a run actually uses. [chosen] is what this contact's picker stored; [setting] is
     * the app-wide value. [AUTO] means detect; a chosen code this build does not support falls
     * through to [setting] rather than silently meaning "detect".
     */
    fun resolve(chosen: String?, setting: String?): String? = when (chosen) {
        // Detect, even when a global setting exists.
        AUTO -> null
        // No stored override for this contact: use the app-wide setting.
        null -> setting
        else -> chosen.takeIf { it in SUPPORTED } ?: setting
    }
}
