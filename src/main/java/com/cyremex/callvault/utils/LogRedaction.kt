/*
 * Scrubs log messages: API keys and bearer tokens become one placeholder, phone numbers another,
 * and contact names attached to call-recording file names become short salted hash tokens. redact
 * removes keys first, then redactPeople merges matches of the recording-name and honor-name
 * patterns in text order. For each match it walks backwards to find the name in front of it, and
 * it runs the phone pattern over every gap between matches. Names already in token or placeholder
 * form are kept, so text that is already redacted can be passed through again.
 */
package com.cyremex.callvault.utils

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * Holds no state; the salt comes with each call, so a name gets the same token only while callers
 * pass the same salt.
 */
internal object LogRedaction {
    private const val HEX = "0123456789abcdef"
    /**
     * Caps both the lazy name run in RECORDING_NAME_REGEX and how far nameStart walks back from a
     * join point.
     */
    private const val MAX_NAME_RUN = 255
    private const val KEY_PLACEHOLDER = "[KEY_REDACTED]"
    private const val PHONE_PLACEHOLDER = "[PHONE_REDACTED]"
    private const val DATE_TAG = "{date}"
    private const val MEASUREMENT_UNITS = "frames|samples|bytes|ms|Hz|kHz|KB|MB|GB"
    /**
     * Two digest bytes give four hex digits, so every token has the form [C:] around four
     * characters.
     */
    private const val TOKEN_HEX_DIGITS = 4

    /**
     * The lookbehind and the first lookahead stop a match from starting or ending inside a longer
     * digit run; the last lookahead skips counts followed by a unit, so "12345678 samples" stays
     * as it is.
     */
    private val PHONE_REGEX = Regex(
        "(?<!\\d)(?:\\+?\\d{1,3}[-.\\s]?)?(?:\\(\\d{1,4}\\)|\\d{1,4})[-.\\s]?\\d{3,4}[-.\\s]?\\d{3,4}(?!\\d)(?!\\s*(?:$MEASUREMENT_UNITS)\\b)",
    )

    internal val NAME_EXTENSIONS = listOf(
        "ogg",
        "m4a",
        "opus",
        "oga",
        "mp4",
        "aac",
        "mp3",
        "wav",
    )

    /**
     * The (?i:) group makes extensions case-insensitive, so ".M4A" matches as well as ".m4a".
     */
    private val EXTENSION_PATTERN = "\\.(?i:${NAME_EXTENSIONS.joinToString("|")})"
    /**
     * Groups are: the date stamp, whose sign may be written as %2B or %2D; an optional
     * _in/_out/_import/_voip suffix; the separator run, which may include %20; a lazy name of at
     * most MAX_NAME_RUN characters without slashes or newlines; and the extension.
     */
    private val RECORDING_NAME_REGEX = Regex(
        "(\\d{8}_\\d{6}\\.\\d{3}(?:[+-]|%2[BbDd])\\d{4})" +
            "((?:_(?:in|out|import(?:_transcribeonly)?|voip(?:-[^_\\s.]+)?)" +
            "(?=[_.\\s-]|%20))?)" +
            "(?:((?:[_\\s-]|%20)+)([^/\\\\\\n]{1,$MAX_NAME_RUN}?))?" +
            "($EXTENSION_PATTERN)",
    )
    /**
     * Matches the output of contactToken, so names already tokenized are recognised and kept.
     */
    private val CONTACT_TOKEN_REGEX = Regex("\\[C:[0-9a-f]+]")
    private val API_KEY_REGEX = Regex(
        "(?i)(?:" +
            "\\bbearer\\s+[A-Za-z0-9._~+/=-]{8,}|" +
            "\\b(?:gsk_|sk-or-v1-|sk-proj-|sk-)[A-Za-z0-9_-]{12,}" +
            ")",
    )
    private val JOINER_CHARS = setOf('_', '-', ' ')
    private val FILENAME_OPENERS = setOf('\'', '"', '`', '/', '\\')
    private val NAME_BOUNDARY_CHARS = FILENAME_OPENERS + setOf('\n', '\r', '\t', ':', '=', '(', '<', '>', ';')
    /**
     * Anchored at the end so nameStart can step back over a whole token or phone placeholder that
     * ends where its scan stands.
     */
    private val REDACTED_TOKEN_SUFFIX = Regex("(?:\\[C:[0-9a-f]+]|\\[PHONE_REDACTED])$")
    /**
     * Groups are the '@' separator (plain or %40), an optional number or phone placeholder, a
     * 14-digit stamp and the extension; the name before the '@' is found separately by nameStart.
     */
    private val HONOR_NAME_REGEX = Regex("(@|%40)((?:(?:\\+|%2[Bb])?\\d+)|\\[PHONE_REDACTED])?_(\\d{14})($EXTENSION_PATTERN)")
    /**
     * Alternatives are tried in order, so tokens and placeholders are taken whole before a plain
     * run or a lone '[' is. For example, "Ann_Lee" splits into "Ann", "_" and "Lee".
     */
    private val PREFIX_FIELD_REGEX = Regex("\\[C:[0-9a-f]+]|\\[PHONE_REDACTED]|_|[^_\\[]+|\\[")

    /**
     * Keys are replaced before the people pass, so digit runs inside a key never reach the phone
     * pattern.
     */
    fun redact(message: String, salt: String, namesAroundDate: Boolean = false): String =
        redactPeople(redactApiKeys(message), salt, namesAroundDate)

    /**
     * Example: "{name}_{date}_{dir}" gives true, while "{name}_{date}" gives false because nothing
     * but blank text follows the tag.
     */
    fun namesAroundDate(template: String): Boolean =
        template.indexOf(DATE_TAG).let { dateIndex ->
            dateIndex >= 0 &&
                template.substring(0, dateIndex).isNotBlank() &&
                template.substring(dateIndex + DATE_TAG.length).isNotBlank()
        }

    /**
     * Messages with neither a lower-case "sk" nor "bearer" in any case are returned unchanged
     * without running the regex.
     */
    fun redactApiKeys(message: String): String =
        if (message.contains("sk") || message.contains("Bearer", ignoreCase = true)) {
            API_KEY_REGEX.replace(message, KEY_PLACEHOLDER)
        } else {
            message
        }

    // Recording names always contain '_', so messages without one skip the name regexes.
    private fun mayContainRecordingName(message: String): Boolean = '_' in message

    private fun redactPeople(message: String, salt: String, namesAroundDate: Boolean): String {
        // Without a recording name, only phone numbers are replaced.
        if (!mayContainRecordingName(message)) return PHONE_REGEX.replace(message, PHONE_PLACEHOLDER)
        val out = StringBuilder(message.length + 16)
        // last marks the end of text already written. Matches from both patterns are sorted by
        // start, and any match starting before last is dropped. sortedBy is stable, so when both
        // patterns start at the same index, the recording match, listed first, wins.
        var last = 0
        (
            RECORDING_NAME_REGEX.findAll(message).map { it to false } +
                HONOR_NAME_REGEX.findAll(message).map { it to true }
        ).sortedBy { it.first.range.first }.forEach { (match, isHonor) ->
            if (match.range.first < last) return@forEach

            if (isHonor) {
                // The honor pattern starts at the '@', so the name is whatever nameStart finds
                // behind it, stopping no earlier than last.
                val nameStart = nameStart(message, match.range.first, last)
                out.append(PHONE_REGEX.replace(message.substring(last, nameStart), PHONE_PLACEHOLDER))
                out.append(safeHonorName(message.substring(nameStart, match.range.first), match, salt))
            } else {
                val prefixRange = personPrefix(message, match, last, namesAroundDate)
                val plainStart = prefixRange?.first ?: match.range.first
                out.append(PHONE_REGEX.replace(message.substring(last, plainStart), PHONE_PLACEHOLDER))
                if (prefixRange != null) {
                    // The range's last is used as an exclusive end; only the name is tokenized,
                    // and the joiner between it and the date is copied unchanged on the next line.
                    out.append(safePersonPrefix(message.substring(prefixRange.first, prefixRange.last), salt))
                    out.append(message, prefixRange.last, match.range.first)
                }
                out.append(safeRecordingName(match, salt))
            }
            // Text after the match resumes right past it, so the trailing gap below still gets
            // phone redaction.
            last = match.range.last + 1
        }
        out.append(PHONE_REGEX.replace(message.substring(last), PHONE_PLACEHOLDER))
        return out.toString()
    }

    private fun safeHonorName(name: String, match: MatchResult, salt: String): String {
        // Index 0 is the whole match and is discarded; the others are the separator, the optional
        // number, the stamp and the extension.
        val (_, separator, phone, timestamp, extension) = match.groupValues
        val trimmed = percentDecode(name).trim()
        val safeName = when {
            name.isEmpty() -> name
            name.matches(CONTACT_TOKEN_REGEX) -> name
            name == PHONE_PLACEHOLDER -> name
            trimmed.matches(PHONE_REGEX) -> PHONE_PLACEHOLDER
            else -> contactToken(name, salt)
        }
        // Any number in the match becomes a placeholder, whatever its form.
        val phoneGap = if (phone.isEmpty()) "" else PHONE_PLACEHOLDER
        return "$safeName$separator$phoneGap" + "_" + timestamp + extension
    }

    /**
     * Returns the name range as start and exclusive end, or null when no name should be redacted.
     */
    private fun personPrefix(message: String, match: MatchResult, cursor: Int, namesAroundDate: Boolean): IntRange? {
        val dateStart = match.range.first
        val joinerStart = joinerStart(message, dateStart, cursor)
        // With no joiner characters between the earlier text and the date, the date has no
        // attached name.
        if (joinerStart == dateStart) return null

        val nameStart = nameStart(message, joinerStart, cursor)
        if (nameStart >= joinerStart) return null

        // Group 2 holds the suffix and group 4 holds the recording's own name; both come from
        // RECORDING_NAME_REGEX.
        val timestamp = match.groupValues[2]
        val audioId = match.groupValues[4]
        val safeDate = timestamp.isEmpty() && audioId.isEmpty()
        val joiner = message.substring(joinerStart, dateStart)
        val technicalMetadata = joiner.any { it == '_' || it == '-' }
        val filenameContext = nameStart > 0 &&
            (message[nameStart - 1] in FILENAME_OPENERS || endsWithEncodedSeparator(message, nameStart))
        // Without template context, text before the date counts as a name only when the
        // recording has no suffix and no name of its own, the joiner contains '_' or '-',
        // or the name follows a path separator or quote.
        val shouldRedact = namesAroundDate || safeDate || technicalMetadata || filenameContext
        if (!shouldRedact) return null
        return IntRange(nameStart, joinerStart)
    }

    /**
     * Example: in "/Bob%20_" followed by a date, the walk steps back over '_', then the three
     * characters "%20", and stops after "Bob". It never goes below cursor.
     */
    private fun joinerStart(message: String, dateStart: Int, cursor: Int): Int {
        var joinerStart = dateStart
        while (joinerStart > cursor) {
            if (message[joinerStart - 1] in JOINER_CHARS) {
                joinerStart -= 1
                continue
            }
            if (joinerStart - 3 >= cursor && message.startsWith("%20", joinerStart - 3, ignoreCase = true)) {
                joinerStart -= 3
                continue
            }
            return joinerStart
        }
        return joinerStart
    }

    private fun nameStart(message: String, joinIndex: Int, cursor: Int): Int {
        // Stops at the earlier of last-written text and MAX_NAME_RUN characters back.
        val minStart = maxOf(cursor, joinIndex - MAX_NAME_RUN)
        var start = joinIndex
        var unclosedParens = 0
        while (start > minStart) {
            val char = message[start - 1]
            // Step over an already redacted token as a whole.
            if (char == ']') {
                // A ':' inside "[C:ab12]" is a boundary character, so without this skip the scan
                // would stop inside the token.
                val token = REDACTED_TOKEN_SUFFIX.find(message.substring(minStart, start))
                if (token != null) {
                    start = minStart + token.range.first
                    continue
                }
            }
            // Walking backwards, ')' is seen before its '('. In "Bob (2)", the ')' raises the
            // count to 1, the '(' lowers it and stays in the name, while an unpaired '(' ends the
            // name.
            if (char == ')') unclosedParens++
            val apostrophe = char == '\'' && isApostrophe(message, start - 1)
            // A '(' that opens a ')' found later in the name stays part of the name.
            val pairedDuration = char == '(' && unclosedParens > 0
            if (pairedDuration) unclosedParens--
            if (!apostrophe && !pairedDuration &&
                (char in NAME_BOUNDARY_CHARS || endsWithEncodedSeparator(message, start))
            ) {
                return start
            }
            start -= 1
        }
        return start
    }

    private fun isApostrophe(message: String, index: Int): Boolean {
        // Keep ASCII apostrophes inside names, but only between letters.
        return index > 0 && index + 1 < message.length &&
            message[index - 1].isLetter() && message[index + 1].isLetter()
    }

    /**
     * Treats a percent-encoded '/' or ':' ending just before end as a boundary, like the plain
     * characters.
     */
    private fun endsWithEncodedSeparator(message: String, end: Int): Boolean =
        end >= 3 && (
            message.regionMatches(end - 3, "%2F", 0, 3, ignoreCase = true) ||
                message.regionMatches(end - 3, "%3A", 0, 3, ignoreCase = true)
            )

    // Each field between underscores is tokenized on its own; underscores and
    // already redacted tokens are kept as they are.
    private fun safePersonPrefix(prefix: String, salt: String): String =
        PREFIX_FIELD_REGEX.findAll(prefix).joinToString("") { part ->
            val value = part.value
            val decoded = percentDecode(value).trim()
            when {
                value == "_" -> value
                value.matches(CONTACT_TOKEN_REGEX) -> value
                value == PHONE_PLACEHOLDER -> value
                // A field that decodes to blank, such as a lone "%20", is kept as it is.
                decoded.isEmpty() -> value
                decoded.matches(PHONE_REGEX) -> PHONE_PLACEHOLDER
                else -> contactToken(value, salt)
            }
        }

    private fun safeRecordingName(match: MatchResult, salt: String): String {
        // The five groups of RECORDING_NAME_REGEX, in pattern order.
        val (datePart, uniqueSuffix, joiner, rawName, extension) = match.destructured
        val safeName = when {
            rawName.isEmpty() -> ""
            rawName.matches(CONTACT_TOKEN_REGEX) -> rawName
            rawName == PHONE_PLACEHOLDER -> rawName
            rawName.trim().matches(PHONE_REGEX) -> PHONE_PLACEHOLDER
            else -> contactToken(rawName, salt)
        }
        // When there is no name, its separator is dropped as well, leaving only the date, suffix
        // and extension.
        val namePart = if (safeName.isEmpty()) "" else joiner + safeName
        return datePart + uniqueSuffix + namePart + extension
    }

    // Short salted SHA-256 fingerprint of the decoded, trimmed, lower-cased name.
    fun contactToken(name: String, salt: String): String {
        val normalized = percentDecode(name).trim().lowercase()
        // The NUL separator keeps salt "ab" with name "c" apart from salt "a" with name "bc".
        val input = "$salt\u0000$normalized".toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(input)
        val hex = StringBuilder(TOKEN_HEX_DIGITS).apply {
            repeat(TOKEN_HEX_DIGITS / 2) { index ->
                val value = digest[index].toInt() and 0xff
                append(HEX[value ushr 4])
                append(HEX[value and 0x0f])
            }
        }.toString().take(TOKEN_HEX_DIGITS)
        return "[C:$hex]"
    }

    private fun percentDecode(value: String): String {
        // Decode UTF-8 percent octets together, so %C3%A9 is one character
        // rather than two Latin-1 characters.
        if ('%' !in value) return value
        val out = StringBuilder(value.length)
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            // A '%' without two hex digits after it is copied literally, after any pending bytes
            // are flushed.
            val hi = if (i + 2 < value.length && value[i] == '%') hexValue(value[i + 1]) else -1
            val lo = if (hi >= 0) hexValue(value[i + 2]) else -1
            if (lo >= 0) {
                bytes.write((hi shl 4) or lo)
                i += 3
                continue
            }

            // Collected octets are decoded together as UTF-8 once a literal character breaks the
            // run, so "%C3%A9x" gives one accented character followed by 'x'.
            if (bytes.size() > 0) {
                out.append(String(bytes.toByteArray(), Charsets.UTF_8))
                bytes.reset()
            }
            out.append(value[i]); i += 1
        }
        if (bytes.size() > 0) out.append(String(bytes.toByteArray(), Charsets.UTF_8))
        return out.toString()
    }

    /**
     * Returns -1 for any character that is not a hex digit, which percentDecode treats as "not an
     * octet".
     */
    private fun hexValue(c: Char): Int = HEX.indexOf(c.lowercaseChar())
}
