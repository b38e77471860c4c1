package com.cyremex.callvault.transcription.cloud

/**
 * Seals and opens a stored secret.
 *
 * Kept as an interface so code that stores the secret can be exercised without the Android Keystore.
 */
interface SecretCipher {
    fun encrypt(plain: ByteArray): ByteArray
    /**
     * decrypt takes exactly what encrypt from the same implementation returned, framing included.
     */
    fun decrypt(sealed: ByteArray): ByteArray
}
