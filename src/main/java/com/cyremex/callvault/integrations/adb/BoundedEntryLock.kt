package com.cyremex.callvault.integrations.adb

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * A reentrant lock that is ENTERED with a bounded wait and released when the
 * block leaves, on every path.
 *
 * The only way to run a block is through [withLockOrElse], so a caller cannot
 * queue on the lock forever by accident.
 */
internal class BoundedEntryLock(private val entryWaitMs: Long) {

    /** A ReentrantLock that can say which thread owns it. */
    private class NamedOwnerLock : ReentrantLock() {
        /**
         * `owner` is protected in ReentrantLock, hence the subclass. It is null while the lock is
         * free.
         */
        fun ownerName(): String? = owner?.name
    }

    private val lock = NamedOwnerLock()

    /** True on the owning thread. */
    fun isHeldByCurrentThread(): Boolean = lock.isHeldByCurrentThread

    /**
     * Acquire within [entryWaitMs] and run [block]. If the entry wait times out
     * the block never runs: [onBusy] receives the name of the thread holding the
     * lock (if any), so the caller can phrase a refusal.
     */
    fun <T> withLockOrElse(onBusy: (holder: String?) -> T, block: () -> T): T {
        // The holder is read after the wait failed and may have released by then, so onBusy can
        // get null.
        if (!acquire()) return onBusy(lock.ownerName())
        return try {
            block()
        } finally {
            lock.unlock()
        }
    }

    private fun acquire(): Boolean {
        // Cheap path first: an idle lock is taken at once.
        if (lock.tryLock()) return true
        // Bound the wait.
        return try {
            lock.tryLock(entryWaitMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restore the interrupt flag so the caller still sees it. An interrupted entry is
            // treated as busy.
            Thread.currentThread().interrupt()
            false
        }
    }
}
