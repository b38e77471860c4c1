package com.cyremex.callvault.system.storage

import com.cyremex.callvault.data.recordings.ImportedRecording

/** Which recordings may be copied to the cloud folder. Pure. */
object CloudCopyPolicy {
    /** Imported recordings never leave the device; every other recording may. */
    fun mayGoToCloud(displayName: String): Boolean = !ImportedRecording.isImported(displayName)
}
