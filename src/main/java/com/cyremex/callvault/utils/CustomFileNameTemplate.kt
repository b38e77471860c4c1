package com.cyremex.callvault.utils

/**
 * Decides which custom save-name templates are accepted, judging them from the template text
 * alone. Templates are `{tag}` strings checked against the recording formatter's tag set.
 */
object CustomFileNameTemplate {

    /** Why a template can't be saved. */
    enum class Problem {
        /** Blank — nothing to save. */
        EMPTY,

        /** No `{date}` tag. */
        NEEDS_DATE,

        /** A `/`, `\`, `:`, `*`, `?`, `"`, `<`, `>`, `|`, or control character. */
        BAD_CHARACTER,

        /**
         * A `{name}` that isn't one of [RecordingFileNameFormatter.FileNamePlaceholder] or
         * `{date_compact}`, or a stray `{` or `}`.
         */
        UNKNOWN_TAG,

        /** Longer than [MAX_LENGTH] characters. */
        TOO_LONG,
    }

    /** Longest template, in characters — see [Problem.TOO_LONG]. */
    const val MAX_LENGTH: Int = 120

    /** Every tag the recording name formatter understands, in canonical writing. */
    private val KNOWN_TAGS = buildSet {
        // Membership is exact string comparison, so a tag differing in case or spacing is unknown.
        RecordingFileNameFormatter.FileNamePlaceholder.entries.forEach { add(it.tag) }
        // A compact date tag that no placeholder entry lists but which is still accepted.
        add("{date_compact}")
    }

    /** Characters that can't appear in a file name. */
    private val BAD_CHARACTERS = Regex("[/\\\\:*?\"<>|\\p{Cntrl}]")

    /**
     * Matches a brace pair with no brace inside, so in "{a{date}" only "{date}" matches and the
     * leftover "{a" is caught as a stray brace.
     */
    private val TAG = Regex("\\{[^{}]*\\}")

    /**
     * The problem with [template], or `null` when it's saveable as is. Checked in a fixed order, so
     * the first reason returned is always the one worth showing.
     */
    fun problemOf(template: String): Problem? {
        // Edge whitespace, including tabs and newlines, is dropped before any check, so it never
        // counts toward MAX_LENGTH or trips BAD_CHARACTER.
        val trimmed = template.trim()
        return when {
            trimmed.isEmpty() -> Problem.EMPTY
            // Length is checked before shape: a `{date}`-less 200 characters is still too long.
            trimmed.length > MAX_LENGTH -> Problem.TOO_LONG
            BAD_CHARACTERS.containsMatchIn(trimmed) -> Problem.BAD_CHARACTER
            hasUnknownTag(trimmed) -> Problem.UNKNOWN_TAG
            !trimmed.contains(RecordingFileNameFormatter.FileNamePlaceholder.DATE.tag) -> Problem.NEEDS_DATE
            else -> null
        }
    }

    /** The first `{name}` that isn't a known tag, or `null`. */
    fun firstUnknownTag(template: String): String? =
        TAG.findAll(template).map { it.value }.firstOrNull { it !in KNOWN_TAGS }

    /** True for one of the built-in presets. */
    fun isPreset(template: String): Boolean =
        FILE_NAME_TEMPLATE_PRESETS.any { it.template == template }

    /**
     * True for an unknown tag, or for anything left after stripping well-formed `{…}` tags that is
     * a stray brace.
     */
    private fun hasUnknownTag(template: String): Boolean {
        // A stray brace is invisible to the tag scan: "x}{date}" has only known tags, yet
        // stripping them leaves "x}".
        if (firstUnknownTag(template) != null) return true
        val leftover = TAG.replace(template, "")
        return leftover.any { it == '{' || it == '}' }
    }
}
