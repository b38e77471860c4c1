package com.cyremex.callvault.utils

import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec

/**
 * Checks which Honor dialer recording settings are not yet in the expected state.
 *
 * Pure (no Android types) so the logic is unit-testable.
 */
object HonorDialerSetup {

    /** The dialer's recording folder as a SAF tree document id. */
    const val TREE_DOCUMENT_ID = "primary:Sounds/CallRecord"

    enum class Missing {
        /** The chosen folder is not primary:Sounds/CallRecord. */
        FOLDER,
        /** The codec is not AAC. */
        CODEC,

        /** The storage target is Drive. */
        STORAGE_TARGET,
        ;
    }

    /**
     * Null never matches, so a missing id always reports FOLDER. "primary:sounds/CallRecord//"
     * matches.
     */
    fun isDialerFolder(treeDocumentId: String?): Boolean =
        treeDocumentId?.trimEnd('/').equals(TREE_DOCUMENT_ID, ignoreCase = true)

    /**
     * The conditions that do not hold yet, in the order FOLDER, CODEC,
     * STORAGE_TARGET.
     *
     * - **FOLDER**: the tree document id is not the dialer folder (trailing
     *   slashes and case ignored).
     * - **CODEC**: the codec key is not AAC's CLI key (case ignored).
     * - **STORAGE_TARGET**: the storage target is Drive.
     */
    fun missing(
        treeDocumentId: String?,
        codecKey: String,
        target: StorageTarget,
    ): List<Missing> = buildList {
        // The order of these adds fixes the list order. An empty list means every setting already
        // holds.
        if (!isDialerFolder(treeDocumentId)) add(Missing.FOLDER)
        if (!codecKey.equals(ScrcpyAudioCodec.AAC.cliKey, ignoreCase = true)) {
            add(Missing.CODEC)
        }
        // Only DRIVE is flagged, and every other storage target passes.
        if (target == StorageTarget.DRIVE) add(Missing.STORAGE_TARGET)
    }
}
