package com.cyremex.callvault.services.recording

import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.services.call.ContactIgnoreRule
import java.text.Normalizer
import java.util.Locale

/**
 * Pure VoIP ignore decision/normalization: a VoIP caller is either a number
 * (matched against the selected numbers) or a name (folded before matching).
 */
object VoipIgnoreRule {

    /** At least six digits makes a caller phone-like. */
    private const val MIN_DIGITS = 6
    /**
     * The non-breaking space is included so a number copied with one still counts as phone-like.
     */
    private const val PHONE_PUNCTUATION = "+-() ./\u00A0"

    private val COMBINING_MARKS = Regex("\\p{Mn}+")
    /**
     * Directional marks and embedding or isolate controls are removed so they cannot make equal
     * names compare unequal.
     */
    private val BIDI_MARKS = Regex("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]")
    private val WHITESPACE = Regex("\\s+")

    /**
     * [isKnownNumber] / [isKnownName] only run in the ALL mode; a failing
     * lookup counts as not known.
     */
    fun shouldIgnore(
        caller: String?,
        enabled: Boolean,
        modes: Set<AppPreferences.IgnoreContactsMode>,
        selectedNumbers: Set<String>,
        selectedNames: Set<String>,
        isKnownNumber: (String) -> Boolean,
        isKnownName: (String) -> Boolean,
    ): Boolean {
        if (!enabled) return false
        // A null or blank caller is never ignored.
        val caller = caller?.trim().orEmpty()
        if (caller.isEmpty()) return false
        val selected = modes.contains(AppPreferences.IgnoreContactsMode.SELECTED)
        val all = modes.contains(AppPreferences.IgnoreContactsMode.ALL)
        // A phone-like caller is matched only as a number and never falls back to name matching.
        if (looksLikeNumber(caller)) {
            return (selected && selectedNumbers.any { ContactIgnoreRule.sameNumber(it, caller) }) ||
                (all && runCatching { isKnownNumber(caller) }.getOrDefault(false))
        }
        // isKnownName receives the folded form, not the raw caller.
        val name = foldName(caller)
        // A caller made only of marks or directional controls folds to empty and is never ignored.
        if (name.isEmpty()) return false
        return (selected && selectedNames.any { foldName(it) == name }) ||
            (all && runCatching { isKnownName(name) }.getOrDefault(false))
    }

    /** Per-surface selection of the shared pool: target and direction only. */
    fun selectedNumbers(
        incomingMode: AppPreferences.IgnoreContactsMode,
        incoming: Set<String>,
        outgoingMode: AppPreferences.IgnoreContactsMode,
        outgoing: Set<String>,
    ): Set<String> =
        (if (incomingMode == AppPreferences.IgnoreContactsMode.SELECTED) incoming else emptySet()) +
            (if (outgoingMode == AppPreferences.IgnoreContactsMode.SELECTED) outgoing else emptySet())

    /** Canonical contact-independent name form (same folding for caller/pool). */
    fun foldName(raw: String): String = Normalizer.normalize(raw, Normalizer.Form.NFD)
        .replace(COMBINING_MARKS, "")
        .replace(BIDI_MARKS, "")
        .lowercase(Locale.ROOT)
        .replace(WHITESPACE, " ")
        .trim()

    /**
     * "12345" has five digits and is treated as a name. "+1 555-0100" has eight digits and only
     * allowed punctuation, so it is a number. Any letter makes the caller a name.
     */
    private fun looksLikeNumber(value: String): Boolean {
        val digits = value.count(Char::isDigit)
        if (digits < MIN_DIGITS) return false
        return value.all { it.isDigit() || it in PHONE_PUNCTUATION }
    }
}
