package com.cyremex.callvault.transcription

/**
 * One timed line of a transcript, on the recording's clock.
 *
 * [parts] are the line's words with their own times, when the engine reports them; they move
 * with the line (see [ChunkPlan.stitch]).
 */
data class TranscriptSegment(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val parts: List<Part> = emptyList(),
) {
    /** One word of a line and when it was said. */
    data class Part(val startMs: Long, val endMs: Long, val text: String)
}
