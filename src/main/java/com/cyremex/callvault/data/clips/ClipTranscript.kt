package com.cyremex.callvault.data.clips

/**
 * The pure part of clip transcription: WHICH call lines belong in a clip, and
 * how they read on their own.
 */
object ClipTranscript {

    /**
     * The call's non-blank lines that happen inside [range].
     *
     * "Inside" is judged by the line's CENTRE, not its overlap.
     */
    fun linesIn(lines: List<ClipLine>, range: ClipRange): List<ClipLine> =
        lines.filter { line ->
            val centre = (line.startMs + line.endMs) / 2
            // Both ends are inclusive. Example: a 9_000–13_000 line has centre 11_000 and is kept
            // for 10_000..20_000 though it starts before the range.
            centre in range.startMs..range.endMs && line.text.isNotBlank()
        }

    /**
     * Whisper times lines from the START of the FILE, and the file starts a
     * lead-in earlier than the range did — shift them onto the call's clock,
     * then cut to the range.
     */
    fun fromClipFile(lines: List<ClipLine>, range: ClipRange, leadInMs: Long): List<ClipLine> {
        // Range start 60_000, lead-in 2_000: file 0 is call 58_000, so a line at 2_500 lands at
        // 60_500.
        val shiftBy = range.startMs - leadInMs
        return linesIn(lines.map {
            // A lead-in longer than range.startMs would give negative times; they clamp to 0.
            it.copy(startMs = (it.startMs + shiftBy).coerceAtLeast(0), endMs = (it.endMs + shiftBy).coerceAtLeast(0))
        }, range)
    }

    /** The copy-to-clipboard shape: `[0:04] Caller: Hello`. Times are m:ss or h:mm:ss. */
    fun render(lines: List<ClipLine>): String = lines.joinToString("\n") { line ->
        val speaker = line.speaker?.takeIf { it.isNotBlank() }?.let { "$it: " }.orEmpty()
        "[${ClipRange.clock(line.startMs)}] $speaker${line.text.trim()}"
    }
}
