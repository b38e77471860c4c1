package com.cyremex.callvault.data.transcripts

import java.util.Locale

object TagName {
    const val MAX_LENGTH = 32

    /**
     * Canonical form of a typed tag name — null when nothing is left once normalised.
     *
     * Matching is case-insensitive ("Follow Up" finds an existing "follow up"), and hitting an
     * existing name RETURNS that name.
     */
    fun canonical(input: String, existing: Collection<String> = emptyList()): String? {
        // The second trim drops a space the 32-character cut can leave at the end. "  Follow   Up
        // " becomes "Follow Up".
        val name = input.trim().replace(Regex("\\s+"), " ").take(MAX_LENGTH).trimEnd()
        if (name.isEmpty()) return null
        return existing.firstOrNull { it.equalsIgnoringCase(name) } ?: name
    }

    /** Is [other] the canonical spelling of what [input] was left as? */
    fun matches(input: String, other: String): Boolean =
        canonical(input)?.equalsIgnoringCase(other) == true

    /**
     * Locale.ROOT keeps case folding independent of the device language.
     */
    private fun String.equalsIgnoringCase(other: String): Boolean =
        lowercase(Locale.ROOT) == other.lowercase(Locale.ROOT)
}
