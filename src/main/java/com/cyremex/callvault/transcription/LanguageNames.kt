package com.cyremex.callvault.transcription

import java.util.Locale

/**
 * Display names for transcript languages.
 */
object LanguageNames {

    /** Each language's name in the language itself. */
    private val ENDONYMS: Map<String, String> = mapOf(
        "ar" to "العربية",
        "bn" to "বাংলা",
        "de" to "Deutsch",
        "el" to "Ελληνικά",
        "en" to "English",
        "es" to "Español",
        "fa" to "فارسی",
        "fr" to "Français",
        "he" to "עברית",
        "hu" to "Magyar",
        "it" to "Italiano",
        "pl" to "Polski",
        "pt" to "Português",
        "ru" to "Русский",
        "uk" to "Українська",
        "ur" to "اردو",
        "vi" to "Tiếng Việt",
        "zh" to "中文"
    )

    /** The native name for [code], or null when the table has none. */
    fun endonymOf(code: String): String? = ENDONYMS[code]

    /**
     * English name for an arbitrary [code] via the JVM. Returns null when that name is blank or just
     * repeats the code.
     */
    fun englishNameOf(code: String): String? {
        val name = Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH)
        // For a code it has no name for, getDisplayLanguage returns the code itself, and for an
        // ill-formed tag it returns an empty string. Both cases give null.
        return if (name.isBlank() || name.equals(code, ignoreCase = true)) null else name
    }
}
