package com.cyremex.callvault.transcription.cloud

import com.cyremex.callvault.transcription.ChunkPlan
import com.cyremex.callvault.transcription.TranscriptSegment

/**
 * Joins cloud bands along the seam between neighbours.
 */
public object CloudSeam {

    /**
     * An earlier band's trailing segments that end within this distance of (or past) its chunk's
     * end are dropped in favour of the next band's words.
     */
    public const val EDGE_MS: Long = 1_000L

    /** The overlap between neighbouring cloud chunks. */
    public const val CLOUD_OVERLAP_MS: Long = 30_000L

    /**
     * One finished band: the chunk it came from, and the segments the service gave back for it.
     */
    public data class Pass(
        public val chunk: ChunkPlan.Chunk,
        public val segments: List<TranscriptSegment>,
    )

    /**
     * Folds the ordered [passes] into one transcript. The first band is kept whole. For every later
     * non-empty band, the kept segments that end near or past the previous chunk's end are dropped,
     * and the band's segments whose midpoint lies at or after the last kept segment's end are added.
     */
    public fun join(passes: List<Pass>): List<TranscriptSegment> {
        val out = ArrayList<TranscriptSegment>()
        var previous: ChunkPlan.Chunk? = null
        for (pass in passes) {
            if (previous == null) {
                out += pass.segments
            } else if (pass.segments.isNotEmpty()) {
                // With previous.endMs at 60_000, kept segments ending at 59_000 or later are
                // dropped. A chunk ending at or below zero trims nothing.
                while (out.isNotEmpty() &&
                    previous.endMs > 0L &&
                    out.last().endMs >= previous.endMs - EDGE_MS
                ) {
                    out.removeAt(out.lastIndex)
                }
                // If every kept segment was dropped, Long.MIN_VALUE lets all of the band's
                // segments through.
                val keptEnd = out.lastOrNull()?.endMs ?: Long.MIN_VALUE
                // Uses an integer midpoint, so a segment spanning 58_500 to 61_500 has midpoint
                // 60_000. It is added when the kept end is at most 60_000.
                out += pass.segments.filter { (it.startMs + it.endMs) / 2L >= keptEnd }
            }
            previous = pass.chunk
        }
        return out
    }
}
