package com.cyremex.callvault.integrations.adb

/**
 * Decides WHETHER to turn USB debugging back on.
 *
 *  - RESTORE: ADB is needed, the grant is there, and the phone is not in use.
 *  - ASK: the phone is in use (screen on and unlocked), or the restore budget
 *    is spent.
 *  - NONE: ADB is not needed, or there is no grant.
 *
 * The bounded budget stops retry-forever: more than [MAX_RESTORES] restores
 * within [WINDOW_MS] and it asks instead.
 *
 * Pure Kotlin, no Android types.
 */
object UsbDebuggingRestorePolicy {

    const val MAX_RESTORES = 3
    const val WINDOW_MS = 10 * 60 * 1000L

    fun decide(
        needsAdb: Boolean,
        hasGrant: Boolean,
        screenOn: Boolean,
        locked: Boolean,
        recentRestores: List<Long>,
        now: Long,
    ): UsbRestore {
        if (!needsAdb || !hasGrant) return UsbRestore.NONE
        // Age must be 0 to 599,999 ms; future timestamps are ignored. Example: now=700,000,
        // restores at 100,000, 500,000 and 650,000 count 2.
        val inWindow = recentRestores.count { now - it in 0 until WINDOW_MS }
        // The third restore in the window already asks, whatever the screen state.
        if (inWindow >= MAX_RESTORES) return UsbRestore.ASK
        return if (screenOn && !locked) UsbRestore.ASK else UsbRestore.RESTORE
    }
}
