/*
 * Encrypts stored secrets with AES/GCM under a key held in the Android Keystore. Both directions
 * fetch the key through key(), which loads it by alias or creates it. Decrypt works only on bytes
 * sealed under the same alias, read back in encrypt's layout: IV first, then ciphertext with the
 * tag.
 */
package com.cyremex.callvault.transcription.cloud

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM under an Android Keystore key that is generated on first use. The IV is prepended to the
 * ciphertext.
 */
class KeystoreSecretCipher(
    private val alias: String = DEFAULT_ALIAS,
) : SecretCipher {

    override fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The cipher picks the IV at init, so output is 12 IV bytes, then the ciphertext, then a
        // 16-byte tag; a 40-byte input seals to 68 bytes.
        return cipher.iv + cipher.doFinal(plain)
    }

    override fun decrypt(sealed: ByteArray): ByteArray {
        // Input of 12 bytes or fewer holds no ciphertext and fails here with
        // IllegalArgumentException.
        require(sealed.size > IV_BYTES) { "Sealed secret is too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES)
        cipher.init(Cipher.DECRYPT_MODE, key(), spec)
        // doFinal checks the GCM tag, so altered bytes or a different key throw instead of
        // returning data.
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    private fun key(): SecretKey {
        // The Keystore has to be loaded before getKey can be called.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"

        /** Versioned alias of the Keystore key. */
        const val DEFAULT_ALIAS = "callvault_cloud_transcription_v1"

        const val KEY_BITS = 256
        /**
         * Decrypt slices the IV by this constant, so it must equal the IV length the cipher
         * produces in encrypt.
         */
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
