package com.cyremex.callvault.system.storage

/**
 * The built-in cloud storage cap.
 *
 * This policy decides which local copies to evict so the total size
 * stays under a user-chosen cap. It is pure on purpose: candidates in,
 * names out, zero IO — the scan that builds the list and the deletion
 * that acts on it live elsewhere.
 */
object StorageCapPolicy {

    /** The settings dialog's choices, in bytes. 0 = no cap. */
    val PRESET_BYTES: List<Long> = listOf(
        0L,
        1L shl 30,       // 1 GB
        2L shl 30,       // 2 GB
        5L shl 30,       // 5 GB
        10L shl 30       // 10 GB
    )

    data class Candidate(
        val displayName: String,
        val sizeBytes: Long,
        val lastModified: Long,
        val isFavourite: Boolean,
        /** Imported recordings are never selected for eviction. */
        val isImported: Boolean = false
    )

    /**
     * Which local copies to delete, oldest first (ties broken by name),
     * until the total would fit under [capBytes]. Favourites, imported
     * recordings and empty files are never selected.
     */
    fun selectForEviction(candidates: List<Candidate>, capBytes: Long): List<String> {
        if (capBytes <= 0L) return emptyList()    // no cap set
        // Negative sizes count as zero, both here and when subtracting below, so a bad size can
        // never pull the total under the cap.
        var remaining = candidates.sumOf { it.sizeBytes.coerceAtLeast(0L) }
        if (remaining <= capBytes) return emptyList()

        val evict = mutableListOf<String>()
        // Example: cap 1 GB, total 1.5 GB, eligible files of 300 MB then 400 MB by age. After the
        // first, 1.2 GB remains; after the second, 0.8 GB, so both are returned. If every eligible
        // file goes and the total still exceeds the cap, the list is returned anyway.
        candidates
            .filter { !it.isFavourite && !it.isImported && it.sizeBytes > 0L }
            .sortedWith(compareBy({ it.lastModified }, { it.displayName }))
            .forEach { candidate ->
                if (remaining <= capBytes) return@forEach
                evict.add(candidate.displayName)
                remaining -= candidate.sizeBytes.coerceAtLeast(0L)
            }
        return evict
    }
}
