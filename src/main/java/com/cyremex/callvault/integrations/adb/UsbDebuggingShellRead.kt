package com.cyremex.callvault.integrations.adb

/**
 * The last USB-debugging value read through the adb shell (`settings get global adb_enabled`).
 *
 * The shell sees the real setting where an app's own read may not, so [UsbDebuggingPolicy]
 * takes it over adbd's state. Kept in memory only: null until a read succeeded in this process.
 */
object UsbDebuggingShellRead {
    @Volatile
    private var last: Boolean? = null

    /** The last value read, or null when unknown. */
    fun current(): Boolean? = last

    /** Stores what the shell said; a shell answer that is not 0 or 1 forgets the value. */
    internal fun record(shellOutput: String?) {
        last = when (shellOutput?.trim()) {
            "1" -> true
            "0" -> false
            else -> null
        }
    }
}
