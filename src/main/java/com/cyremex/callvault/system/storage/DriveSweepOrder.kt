package com.cyremex.callvault.system.storage

/**
 * Orders recordings waiting for the drive sweep so that the most recently changed ones go first.
 */
object DriveSweepOrder {

    /** A recording waiting to be uploaded, with its name and changed-time. */
    data class Pending<T>(val name: String, val lastModified: Long, val item: T)

    /** Newest first, with the name only to break changed-time ties — never to decide which is newer. */
    fun <T> newestFirst(pending: List<Pending<T>>): List<Pending<T>> =
        pending.sortedWith(
            compareByDescending<Pending<T>> { it.lastModified }.thenBy { it.name }
        )
}
