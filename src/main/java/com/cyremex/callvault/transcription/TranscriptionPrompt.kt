package com.cyremex.callvault.transcription

/**
 * What to tell the recognizer about who is on the line, so it can prefer the right names over a
 * homophone. Returns null whenever a prompt should not be sent — the caller then transcribes with no
 * prompt.
 */
object TranscriptionPrompt {

    /** The longest prompt sent; anything longer is cut to this length. */
    const val MAX_CHARS = 220

    fun build(contactName: String?, language: String?): String? {
        val name = contactName?.trim()?.takeIf { it.isNotEmpty() && !isPhoneNumber(it) } ?: return null

        // A name in a different script from the transcription language is not sent.
        if (!isWrittenIn(name, language)) return null

        // The trailing period counts toward MAX_CHARS, so a name of 220 or more characters loses
        // it.
        return "$name.".take(MAX_CHARS)
    }

    /**
     * Every letter of the name is in the language's own script. Digits and punctuation are
     * script-neutral and always allowed.
     */
    private fun isWrittenIn(name: String, language: String?): Boolean {
        // A null language means detect, so a name in any script is accepted.
        if (language == null) return true
        val script = LanguageScript.of(language)
        // codePoints, not Char, so letters outside the Basic Multilingual Plane are judged whole.
        return name.codePoints()
            .filter(Character::isLetter)
            .allMatch { Character.UnicodeScript.of(it) == script }
    }

    /**
     * An unnamed caller is stored as the raw number: treat the name as a number when at least half of
     * its non-whitespace characters are digits.
     */
    private fun isPhoneNumber(name: String): Boolean {
        val digits = name.count { it.isDigit() }
        val nonBlank = name.count { !it.isWhitespace() }
        // Integer division: "Room 12" has 2 digits of 6, and 2 < 3, so it is kept as a name; "Al
        // 2" has 1 of 3, and 1 ≥ 1, so it counts as a number.
        return digits > 0 && digits >= nonBlank / 2
    }
}
