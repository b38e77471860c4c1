package com.cyremex.callvault.transcription

/**
 * Splits a recording into overlapping decode chunks, and maps each chunk's segments back onto the
 * recording's timeline.
 *
 * Pure and Android-free.
 */
object ChunkPlan {

    /** Five minutes of audio. */
    const val TARGET_CHUNK_MS = 5 * 60_000L

    /** A final remainder shorter than this is folded into the chunk before it. */
    const val MIN_TAIL_MS = 45_000L

    /** Audio each chunk re-reads from its predecessor. */
    const val OVERLAP_MS = 10_000L

    /** Six minutes of audio. */
    const val MAX_CHUNK_MS = 6 * 60_000L

    data class Chunk(
        /** Where decoding should actually start: [keepFromMs] minus the overlap, never below zero. */
        val decodeFromMs: Long,
        /** First instant this chunk owns. Segments that end at or before it were already emitted. */
        val keepFromMs: Long,
        /** Where this chunk stops. */
        val endMs: Long
    ) {
        /** How much of this chunk re-reads its predecessor. Zero for the first chunk. */
        val overlapMs: Long get() = keepFromMs - decodeFromMs
    }

    /**
     * Plans the chunks for a recording of [totalMs], each after the first preceded by [overlapMs] of
     * predecessor audio.
     *
     * Recordings at or under one target length — and recordings whose length is unknown — come back as a
     * single chunk spanning everything.
     */
    fun plan(
        totalMs: Long,
        targetMs: Long = TARGET_CHUNK_MS,
        overlapMs: Long = OVERLAP_MS,
        minTailMs: Long = MIN_TAIL_MS
    ): List<Chunk> {
        // Unknown or short length: one chunk over everything.
        if (totalMs <= 0L || totalMs <= targetMs) {
            // endMs may be zero or negative here. ChunkDecode reads a non-positive end as the end
            // of the recording.
            return listOf(Chunk(decodeFromMs = 0L, keepFromMs = 0L, endMs = totalMs))
        }
        val chunks = mutableListOf<Chunk>()
        var keepFrom = 0L
        while (keepFrom < totalMs) {
            // For 660,000 ms the chunks keep 0–300,000, 300,000–600,000 and 600,000–660,000,
            // because the final 60,000 ms is at least minTailMs.
            var end = (keepFrom + targetMs).coerceAtMost(totalMs)
            // Fold a remainder shorter than minTailMs into this chunk rather than leaving a sliver.
            val remaining = totalMs - end
            // For 620,000 ms the second chunk's 20,000 ms remainder is folded in, so it runs
            // 300,000–620,000. A remainder of 0 is left alone because the loop ends on its own.
            if (remaining in 1..<minTailMs) end = totalMs
            // The first chunk has no overlap. Later chunks start overlapMs early, so keepFrom
            // 300,000 decodes from 290,000.
            val decodeFrom = if (keepFrom == 0L) 0L else (keepFrom - overlapMs).coerceAtLeast(0L)
            chunks += Chunk(decodeFromMs = decodeFrom, keepFromMs = keepFrom, endMs = end)
            // Each chunk keeps from the previous chunk's end, so the kept ranges tile the
            // recording with no gap or double count.
            keepFrom = end
        }
        return chunks
    }

    /**
     * Shifts [segments] out of a chunk's local 0-based timeline onto the recording clock, dropping the
     * ones that were re-heard from the previous chunk.
     *
     * The drop is by *end*: a segment is kept only if it ends after [Chunk.keepFromMs].
     */
    fun stitch(segments: List<TranscriptSegment>, chunk: Chunk): List<TranscriptSegment> =
        segments.asSequence()
            .map { seg ->
                seg.copy(
                    startMs = seg.startMs + chunk.decodeFromMs,
                    endMs = seg.endMs + chunk.decodeFromMs,
                    parts = seg.parts.map { part ->
                        part.copy(startMs = part.startMs + chunk.decodeFromMs,
                            endMs = part.endMs + chunk.decodeFromMs)
                    }
                )
            }
            .filter { it.endMs > chunk.keepFromMs }
            .toList()
}
