package com.cyremex.callvault.data.health

import com.cyremex.callvault.data.AppPreferences
import java.security.MessageDigest

/**
 * A stable hash of the settings that decide how calls are captured, so that changing one of
 * them makes an earlier verified capture no proof of the new setup.
 */
object SetupFingerprint {
    fun of(prefs: AppPreferences): String {
        val parts = listOf(
            prefs.privilegedMode.name,
            prefs.audioSource,
            prefs.audioCodec,
            prefs.audioBitRate.toString(),
            prefs.recordStereo.toString(),
            prefs.recordingFolderUri?.toString().orEmpty(),
            prefs.isCarrierRecordingEnabled.toString(),
            prefs.isVoipRecordingEnabled.toString(),
            prefs.isOfflineRecordingEnabled.toString(),
        )
        val digest = MessageDigest.getInstance("SHA-256").digest(parts.joinToString("\u0000").toByteArray())
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }
}
