package com.cyremex.callvault.data.recordings

/** Where a recording's audio can be removed from. */
enum class DeleteScope {
    /** This phone only. */
    DEVICE,

    /** The Drive copy only. */
    DRIVE,

    /** Both the phone and the Drive copy. */
    BOTH,
}
