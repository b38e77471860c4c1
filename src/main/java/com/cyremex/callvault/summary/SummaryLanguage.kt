package com.cyremex.callvault.summary

/** Infers the language a summary should be written in. */
object SummaryLanguage {

    /** Last-resort fallback -- only reached when every other signal came up empty. */
    private const val FINAL_FALLBACK = "en"

    /** Fewest letters of the dominant script for script detection to count. */
    private const val MINIMUM_LETTERS = 3

    /**
     * Resolves the summary language, most-specific-first:
     * 1. [chosen] if explicitly set
     * 2. [transcriptLanguage], the language the transcription reported
     * 3. [transcriptionSetting], the configured source language
     * 4. script detection of the transcript text itself -- a heuristic
     *    fallback only; it can't tell apart languages sharing the Latin
     *    script at all
     * 5. [deviceLanguage], with obsolete codes mapped through
     *    [LEGACY_LANGUAGE_CODES], or [FINAL_FALLBACK] when it is blank
     */
    fun resolve(
        chosen: String?,
        transcriptionSetting: String?,
        transcriptLanguage: String?,
        transcriptText: String,
        deviceLanguage: String,
    ): String {
        // Only null falls through, so a blank chosen, transcript or setting value is returned
        // unchanged. Legacy-code mapping and the blank check apply to the device language alone.
        return chosen
            ?: transcriptLanguage
            ?: transcriptionSetting
            ?: scriptOf(transcriptText)
            ?: deviceLanguage.let { normalised(it) }.ifBlank { FINAL_FALLBACK }
    }

    /** Legacy → modern ISO 639-1 codes. */
    private val LEGACY_LANGUAGE_CODES = mapOf(
        "iw" to "he", // Java historically returned the obsolete "iw" for Hebrew
        "in" to "id", // Java historically returned the obsolete "in" for Indonesian
        "ji" to "yi", // Java historically returned the obsolete "ji" for Yiddish
    )

    /** Maps an obsolete language code to its current ISO 639-1 form ([LEGACY_LANGUAGE_CODES]). */
    private fun normalised(code: String): String =
        LEGACY_LANGUAGE_CODES[code] ?: code

    /**
     * Detects the language written in the transcript itself, by Unicode
     * script. Returns the dominant script's language code, or null when
     * nothing recognizable was found (e.g. all-Latin text, which is too
     * ambiguous -- English, Spanish, French, etc. all share it) or the
     * dominant script has fewer than [MINIMUM_LETTERS] letters.
     *
     * Cyrillic is shared by Russian and Ukrainian, so writesUkrainian()
     * separates them by letters only one of the two uses; Arabic script
     * is split into Arabic, Persian and Urdu by arabicScriptLanguage().
     */
    fun scriptOf(text: String): String? {
        val counts = mutableMapOf<String, Int>()
        for (ch in text) {
            // The ranges are inclusive single Char ranges, so each UTF-16 unit is classified
            // alone. Latin, digits, punctuation and surrogate halves match nothing and do not add
            // to any script's count.
            val lang = when (ch) {
                in '֐'..'׿' -> "he"
                in '؀'..'ۿ', in 'ݐ'..'ݿ' -> "ar"
                in 'Ѐ'..'ӿ' -> "ru" // Cyrillic; uk/ru split below (see writesUkrainian)
                in 'Ͱ'..'Ͽ', in 'ἀ'..'῿' -> "el" // Greek + polytonic extensions
                in '一'..'鿿' -> "zh" // CJK Unified Ideographs
                in 'ঀ'..'৿' -> "bn" // Bengali
                else -> null
            }
            if (lang != null) counts[lang] = (counts[lang] ?: 0) + 1
        }
        // Empty or all-Latin text yields no counts and returns null. mutableMapOf keeps insertion
        // order, so on a tie the script met first in the text wins.
        val (script, count) = counts.maxByOrNull { it.value } ?: return null
        // For example, two Hebrew letters among Latin words give null, which leaves the choice to
        // the device language.
        if (count < MINIMUM_LETTERS) return null
        if (script == "ar") return arabicScriptLanguage(text)
        if (script == "ru" && writesUkrainian(text)) return "uk"
        return script
    }

    /** The Ukrainian-only letters outnumber the Russian-only ones. */
    private fun writesUkrainian(text: String): Boolean {
        val ukrainianOnly = count(text, UKRAINIAN_ONLY)
        // A tie, including none of either, stays Russian.
        return ukrainianOnly > count(text, RUSSIAN_ONLY)
    }

    /**
     * Arabic unless the Persian/Urdu letters outnumber the Arabic-only ones;
     * then Urdu if its own letters outnumber the plain heh, else Persian.
     */
    private fun arabicScriptLanguage(text: String): String {
        val urduOnly = count(text, URDU_ONLY)
        val persianOnly = count(text, PERSIAN_OR_URDU)
        val arabicOnly = count(text, ARABIC_ONLY)
        // Urdu-only letters count toward the non-Arabic side too. A tie stays Arabic.
        if (persianOnly + urduOnly <= arabicOnly) return "ar"
        val plainHeh = count(text) { it == PLAIN_HEH }
        // A tie with the plain heh falls to Persian.
        return if (urduOnly > plainHeh) "ur" else "fa"
    }

    private fun count(text: String, chars: String): Int =
        count(text) { it in chars }

    private fun count(text: String, predicate: (Char) -> Boolean): Int =
        text.count(predicate)

    private const val PERSIAN_OR_URDU = "\u067e\u0686\u0698\u06af\u06cc\u06a9"
    private const val URDU_ONLY = "\u0679\u0688\u0691\u06ba\u06d2\u06c1\u06be\u06c3"
    private const val RUSSIAN_ONLY = "\u044b\u044d\u044a\u0451\u042b\u042d\u042a\u0401"
    private const val UKRAINIAN_ONLY = "\u0456\u0457\u0454\u0491\u0406\u0407\u0404\u0490"
    private const val ARABIC_ONLY = "\u064a\u0643\u0629"
    private const val PLAIN_HEH = '\u0647'
}
