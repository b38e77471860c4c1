package com.cyremex.callvault.data.calls

import kotlin.math.abs

/**
 * Pairs a captured recording with its call-log entry.
 */
object PhoneCallMatch {
    /**
     * How far apart a recording's start and a call's start may be to
     * still match — 2 minutes.
     */
    const val TOLERANCE_MS = 120_000L

    /** Nearest connected (incoming/outgoing) call to [startedAt], or null. */
    fun nearest(calls: List<PhoneCall>, startedAt: Long): PhoneCall? =
        calls
            .asSequence()
            .filter { it.kind == CallKind.INCOMING || it.kind == CallKind.OUTGOING }
            .map { it to abs(it.startedAt - startedAt) }
            .filter { (_, delta) -> delta <= TOLERANCE_MS }
            .minByOrNull { (_, delta) -> delta }
            ?.first
}
