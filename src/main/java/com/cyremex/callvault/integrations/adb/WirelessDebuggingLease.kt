/*
 * Counts outstanding acquisitions in an atomic counter, so concurrent acquire and release calls
 * stay consistent.
 */
package com.cyremex.callvault.integrations.adb

import java.util.concurrent.atomic.AtomicInteger

object WirelessDebuggingLease {

    private val inFlight = AtomicInteger(0)

    fun acquire() {
        inFlight.incrementAndGet()
    }

    /**
     * Clamps at zero, so an unmatched release never drives the count negative and still returns
     * true.
     */
    fun release(): Boolean = inFlight.updateAndGet { if (it > 0) it - 1 else 0 } == 0

    fun isIdle(): Boolean = inFlight.get() == 0

    fun reset() {
        inFlight.set(0)
    }
}
