package com.cyremex.callvault.integrations.adb

/**
 * Walks candidate loopback ports and connects to the first that answers adb, stopping the
 * instant we are connected.
 */
object OpenAdbPortScan {

    enum class Outcome {
        /** A candidate answered adb and the connect succeeded. */
        CONNECTED,

        /** Already connected before the next port was probed. */
        ALREADY_CONNECTED,

        /** A port speaking adb was found but the connect did not come through. */
        ADB_ANSWERED_NOT_CONNECTED,

        /** The probe time budget ran out. */
        BUDGET_SPENT,

        /** No candidate answered adb at all. */
        NOTHING_ANSWERED,
    }

    /**
     * @param ports ordered; most-likely first.
     * @param probeBudgetMs checked before each probe only; a connect already running completes
     *   even past the end.
     */
    fun run(
        ports: List<Int>,
        probeBudgetMs: Long,
        now: () -> Long,
        isConnected: () -> Boolean,
        probe: (Int) -> PortProbe,
        connect: (Int) -> Boolean,
    ): Outcome {
        // The deadline is fixed once up front, so time spent probing earlier ports counts against
        // the budget.
        val deadline = now() + probeBudgetMs
        for (port in ports) {
            // This runs before every probe, so a connection made elsewhere during the scan stops
            // the walk.
            if (isConnected()) return Outcome.ALREADY_CONNECTED
            if (now() >= deadline) return Outcome.BUDGET_SPENT
            if (LoopbackPorts.isAlreadyOpenAdb(probe(port))) {
                // The first adb answer ends the scan either way, and a failed connect does not
                // fall through to later ports.
                return if (connect(port)) Outcome.CONNECTED else Outcome.ADB_ANSWERED_NOT_CONNECTED
            }
        }
        // An empty port list also ends here.
        return Outcome.NOTHING_ANSWERED
    }
}
