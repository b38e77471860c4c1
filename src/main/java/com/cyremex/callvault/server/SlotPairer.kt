package com.cyremex.callvault.server

import kotlin.math.min

/**
 * The pairing and pacing decisions for two fixed-cadence audio sources, without the clock they ride.
 *
 * Both sources deliver one chunk per [chunkNanos]. [classify] decides what to do with a source's
 * next chunk for a given slot, and [anchor] and [due] pace a quiet source's silence. The caller
 * reads the clock and asks.
 */
internal class SlotPairer(private val chunkNanos: Long) {

    enum class Take {
        /** A chunk belongs to the slot. */
        TAKE,

        /** The slot has no chunk coming; fill it. */
        SILENCE,

        /** A chunk from a slot already filled in silence; drop it. */
        DISCARD,
    }

    /**
     * The window is half-open, [slot - tolerance, slot + tolerance). With 20 ms chunks, tolerance
     * is 10 ms. For a 100 ms slot, 89 is discarded, 90 to 109 are taken and 110 gets silence.
     */
    private val tolerance = chunkNanos / 2

    /** Where the chunk at the front belongs in the timeline; a null timestamp means fill with silence. */
    fun classify(slotNanos: Long, headContentNanos: Long?): Take = when {
        headContentNanos == null -> Take.SILENCE
        headContentNanos < slotNanos - tolerance -> Take.DISCARD
        // The head chunk belongs to a later slot, so this slot is filled with silence instead.
        headContentNanos >= slotNanos + tolerance -> Take.SILENCE
        else -> Take.TAKE
    }

    /**
     * Where the timeline starts: the earlier of the two first reads, or whichever one exists,
     * or zero when neither does.
     */
    fun anchor(firstNear: Long?, firstFar: Long?): Long = when {
        // Zero only when neither source has produced a first read.
        firstNear == null -> firstFar ?: 0L
        firstFar == null -> firstNear
        else -> min(firstNear, firstFar)
    }

    /** Whether a slot has waited at least [GRACE_NANOS] and is ready to be filled. */
    fun due(slotNanos: Long, nowNanos: Long): Boolean = nowNanos - slotNanos >= GRACE_NANOS

    companion object {
        /** 250 ms. */
        const val GRACE_NANOS = 250_000_000L
    }
}
