package com.cyremex.callvault.services.recording

/**
 * Decides whether the uid behind a VoIP call is a *calling* app, asking again
 * with already rejected uids excluded.
 */
object VoipCallAppFilter {
    /** What is known about one package of a uid. */
    data class PackageFacts(
        val name: String,
        val isSystem: Boolean,
        val hasLauncher: Boolean,
    )

    /** What the resolution concluded about a uid, for the record. */
    data class Resolved(val uid: Int, val packages: List<PackageFacts>)

    /** How many uids are asked for before giving up. */
    private const val MAX_TRIES = 3

    /** Platform packages that never count as the calling app. */
    private val PLATFORM_PACKAGES =
        setOf(
            "com.android.systemui",
            "android",
        )

    /**
     * A uid is a calling app when one of its packages is neither a platform
     * package nor a system package without a launcher entry.
     */
    fun isCallApp(packages: List<PackageFacts>): Boolean {
        if (packages.isEmpty()) return false
        // One passing package is enough; a system package counts only with a launcher entry.
        return packages.any { p -> p.name !in PLATFORM_PACKAGES && (!p.isSystem || p.hasLauncher) }
    }

    /**
     * Asks for a uid up to [MAX_TRIES] times, excluding the uids already
     * rejected. Gives up on the unknown uid, on a uid with no visible package,
     * and on a rejected uid that is handed back again.
     */
    fun resolve(
        stage: String,
        unknownUid: Int,
        askUid: (exclude: Set<Int>) -> Int,
        packagesFor: (Int) -> List<PackageFacts>,
        log: (String) -> Unit,
    ): Resolved? {
        // Grows by one per try and is passed whole to askUid each time.
        val rejected = mutableSetOf<Int>()
        repeat(MAX_TRIES) {
            val uid = askUid(rejected)
            // The unknown uid ends the search at once instead of counting as a rejection.
            if (uid == unknownUid) return null
            val packages = packagesFor(uid)
            val describe = packages.joinToString(",") { it.name }.ifEmpty { "none visible" }
            if (packages.isEmpty()) {
                log("VoIP call app ($stage): uid $uid, packages $describe: no visible package, skipped")
                // An empty package list also ends the search, even with tries left.
                return null
            }
            if (isCallApp(packages)) {
                log("VoIP call app ($stage): uid $uid, packages $describe: accepted")
                return Resolved(uid, packages)
            }
            log("VoIP call app ($stage): uid $uid, packages $describe: rejected, not a calling app")
            // Stops rather than spend the remaining tries on a uid already rejected.
            if (!rejected.add(uid)) return null // the same uid came back despite the exclusion
        }
        // Reached only after three distinct uids were all rejected.
        return null
    }
}
