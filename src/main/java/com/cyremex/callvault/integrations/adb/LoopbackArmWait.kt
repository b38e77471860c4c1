package com.cyremex.callvault.integrations.adb

/**
 * Gives a freshly started listener a bounded chance to come up before
 * reporting that it did not.
 *
 * One immediate connect, then a polling window bounded by wall clock. While
 * [isArmed] reports nothing listening, the wait gives up once the grace period
 * has passed.
 */
object LoopbackArmWait {

    /**
     * Up to [budgetMs] for [connect] to succeed, polling every [intervalMs].
     * While [isArmed] is false, give up after [graceMs].
     *
     * [now], [sleep], [isArmed] and [connect] are injected so the timing can be
     * exercised without real time.
     */
    fun awaitListener(
        budgetMs: Long,
        graceMs: Long,
        intervalMs: Long,
        now: () -> Long,
        sleep: (Long) -> Unit,
        isArmed: () -> Boolean,
        connect: () -> Boolean,
    ): Boolean {
        // This first try runs before the clock is read, so the budget and grace period start after
        // it.
        if (connect()) return true

        val start = now()
        val deadline = start + budgetMs
        while (now() < deadline) {
            // Grace applies only while nothing is armed; once armed, polling runs to the deadline.
            // Budget 5000, grace 1000 and interval 250 give up unarmed after about 1000 ms.
            if (!isArmed() && now() - start >= graceMs) {
                // Nothing is listening and the grace period is over.
                return false
            }
            sleep(intervalMs)
            // This connect may run just past the deadline after the sleep; a success still counts.
            if (connect()) return true
        }
        return false
    }
}
