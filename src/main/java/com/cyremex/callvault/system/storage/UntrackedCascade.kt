package com.cyremex.callvault.system.storage

/**
 * Which deleted rows' untracked companions still deserve cleanup this pass.
 *
 * Pure on purpose: names in, names out, zero IO.
 */
object UntrackedCascade {

    /**
     * @param deleted display names of rows deleted this pass.
     * @param survivingUntracked display names whose companions must be kept.
     * @param cataloguedWithCopies file names of catalogued rows that have a
     *                Drive copy; their companions are kept too.
     * @return the names in [deleted] that are in neither of the other two.
     */
    fun orphanedNames(
        deleted: Collection<String>,
        survivingUntracked: Collection<String>,
        cataloguedWithCopies: Collection<String>,
    ): Set<String> = deleted.toSet() - survivingUntracked.toSet() - cataloguedWithCopies.toSet()
}
