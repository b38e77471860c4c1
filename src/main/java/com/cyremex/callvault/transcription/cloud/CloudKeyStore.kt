package com.cyremex.callvault.transcription.cloud

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit
import com.cyremex.callvault.utils.AppLogger

/**
 * Where the cloud keys live, on the device.
 *
 * One value per service. Each key is encrypted by [cipher] before it is written, so a plaintext
 * key is never in the preference file.
 */
public class CloudKeyStore(
    context: Context,
    private val cipher: SecretCipher = KeystoreSecretCipher(),
) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** The saved key for [service], or null when nothing is saved or it cannot be read. */
    public fun get(service: TranscriptionService): String? {
        val stored = prefs.getString(prefKey(service), null) ?: return null
        // A bad Base64 string or a failed decrypt yields null instead of throwing. The stored
        // entry is left in place, so has() can still be true while this returns null.
        val decoded = runCatching {
            String(cipher.decrypt(Base64.decode(stored, Base64.NO_WRAP)), Charsets.UTF_8)
        }
        decoded.onFailure {
            // Never the key; only the exception class is logged.
            AppLogger.w(TAG, "Saved ${service.key} key could not be read (${it.javaClass.simpleName})")
        }
        return decoded.getOrNull()
    }

    /** Whether a key is saved for [service], without touching the Keystore to read it. */
    public fun has(service: TranscriptionService): Boolean =
        prefs.contains(prefKey(service))

    /** Save [key] for [service]; blank clears it, which is how a key is removed from the device. */
    public operator fun set(service: TranscriptionService, key: String?) {
        // Surrounding whitespace is never stored, and a whitespace-only key removes the entry just
        // as null does.
        val trimmed = key?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            prefs.edit { remove(prefKey(service)) }
            return
        }
        // Uses NO_WRAP to match the decode in get(). A different flag on either side would make
        // saved keys unreadable.
        val encoded = Base64.encodeToString(cipher.encrypt(trimmed.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        prefs.edit { putString(prefKey(service), encoded) }
    }

    /**
     * Saved entries are found only through service.key. Changing a service's key string leaves its
     * old entry unreachable.
     */
    private fun prefKey(service: TranscriptionService): String = "key_${service.key}"

    public companion object {
        public const val FILE_NAME: String = "callvault_cloud_secrets"
        private const val TAG = "CV:CloudKeys"
    }
}
