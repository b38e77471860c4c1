package com.cyremex.callvault.transcription

/**
 * The writing system a language is transcribed in.
 *
 * Only the languages in the table are treated as non-Latin; every other language is read as Latin.
 */
object LanguageScript {

    // Languages written in a non-Latin script, mapped to that script.
    private val NON_LATIN = mapOf(
        "he" to Character.UnicodeScript.HEBREW,
        "ar" to Character.UnicodeScript.ARABIC,
        "ru" to Character.UnicodeScript.CYRILLIC,
        "uk" to Character.UnicodeScript.CYRILLIC,
        "zh" to Character.UnicodeScript.HAN,
        "el" to Character.UnicodeScript.GREEK,
        "fa" to Character.UnicodeScript.ARABIC,
        "ur" to Character.UnicodeScript.ARABIC,
        "bn" to Character.UnicodeScript.BENGALI
    )

    /** The script [language] is written in; Latin when it is not listed. */
    fun of(language: String): Character.UnicodeScript = NON_LATIN[language] ?: Character.UnicodeScript.LATIN

    /** Whether [language] is listed as writing in a non-Latin script. */
    fun isNonLatin(language: String): Boolean = language in NON_LATIN
}
