package com.cyremex.callvault.transcription

/**
 * Edge-timing correction for transcript segments: pulls segment
 * boundaries out of the silence around the detected speech ranges.
 * A boundary that already lies inside a speech range stays where it is;
 * a boundary in a gap between ranges is moved to the nearest range edge.
 *
 * Start and end are snapped independently:
 *  - a start before the first range moves to that range's start, a start
 *    in a gap moves forward to the next range's start;
 *  - an end in a gap moves back to the previous range's end; an end past
 *    the last range's end is left alone;
 *  - a start within [SEAM_TOLERANCE_MS] before a range's end, for a
 *    segment that runs past the next range's start, moves to that next
 *    range's start;
 *  - if the snapped end would no longer lie after the snapped start, the
 *    segment keeps its original length (at least 1 ms) from the new start.
 */
object SpeechGapSnap {

    /** Speech range in milliseconds. */
    data class Speech(val startMs: Long, val endMs: Long)

    /**
     * How close before a range's end a segment start may sit and still be
     * treated as belonging to the following range.
     */
    private const val SEAM_TOLERANCE_MS = 1_000L

    fun apply(
        segments: List<TranscriptSegment>,
        speech: List<Speech>,
    ): List<TranscriptSegment> {
        if (speech.isEmpty() || segments.isEmpty()) return segments
        // The snapping helpers walk ranges in order and take the first and last by position, so
        // they need the ranges sorted by start.
        val sorted = speech.sortedBy { it.startMs }
        return segments.map { segment ->
            val snappedStart = snapForward(segment.startMs, sorted)
            // The seam check uses the segment's original end. Example: ranges 0–5000 and
            // 6000–9000, segment 4500–7000: 4500 is within 4000..5000 and 7000 passes 6000, so the
            // start becomes 6000.
            val seamStart = seamCorrected(snappedStart, segment.endMs, sorted)
            val snappedEnd = snapBackward(segment.endMs, sorted)
            // Never collapse or invert the segment: keep its original length
            // from the corrected start instead.
            val safeEnd = if (snappedEnd > seamStart) snappedEnd
                else seamStart + (segment.endMs - segment.startMs).coerceAtLeast(1)
            // An unchanged segment is returned as the same instance rather than a copy.
            if (seamStart == segment.startMs && safeEnd == segment.endMs) segment
            else segment.copy(startMs = seamStart, endMs = safeEnd)
        }
    }

    /** Start inside the tolerance zone before a range's end, with the
     *  segment ending past the next range's start: move it to that
     *  next range's start. */
    private fun seamCorrected(start: Long, endMs: Long, speech: List<Speech>): Long {
        // With a single range the loop is empty and the start is returned unchanged.
        for (i in 0 until speech.size - 1) {
            val a = speech[i]
            val b = speech[i + 1]
            val zoneOpen = a.endMs - SEAM_TOLERANCE_MS
            if (start in zoneOpen..a.endMs && endMs > b.startMs) return b.startMs
        }
        return start
    }

    /** Boundary before the first range or inside a gap → start of the
     *  next range; boundary inside a range or past the last one stays. */
    private fun snapForward(timeMs: Long, speech: List<Speech>): Long {
        // Safe because the caller returns early when there are no ranges.
        if (timeMs < speech.first().startMs) return speech.first().startMs
        for (i in speech.indices) {
            val snap = speech[i]
            val end = snap.endMs
            // Both range edges count as inside.
            if (timeMs in snap.startMs..end) return timeMs
            // The last range has no following gap, so a time past it falls through and is kept.
            val nextSnap = speech.getOrNull(i + 1) ?: continue
            if (timeMs > end && timeMs < nextSnap.startMs) return nextSnap.startMs
        }
        return timeMs
    }

    /** Boundary inside a gap → end of the previous range; boundary inside
     *  a range, before the first one or past the last one stays. */
    private fun snapBackward(timeMs: Long, speech: List<Speech>): Long {
        // Ends past the last range are never pulled back.
        if (timeMs > speech.last().endMs) return timeMs
        for (i in speech.indices) {
            val snap = speech[i]
            val end = snap.endMs
            if (timeMs in snap.startMs..end) return timeMs
            val nextSnap = speech.getOrNull(i + 1) ?: continue
            if (timeMs > end && timeMs < nextSnap.startMs) return end
        }
        return timeMs
    }
}
