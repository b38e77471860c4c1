package com.cyremex.callvault.integrations.adb

import android.content.Context
import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager
import java.io.ByteArrayOutputStream

/**
 * The app's own adb key: a 2048-bit RSA key pair kept in the app's files, as adb keeps
 * `~/.android/adbkey` on a computer.
 *
 * adbd knows a host by this key. It signs the AUTH token with it, sends its public half in
 * Android's `RSAPublicKey` form when the key is new, and, on the TLS ports of wireless
 * debugging, shows it inside a self-signed certificate.
 */
internal class AdbKey private constructor(private val keyPair: KeyPair) {

    val publicKey: RSAPublicKey get() = keyPair.public as RSAPublicKey

    /**
     * Signs an AUTH token the way adbd checks it: RSA PKCS#1 v1.5 over the token as if it were a
     * SHA-1 digest.
     */
    fun signToken(token: ByteArray): ByteArray =
        Signature.getInstance("NONEwithRSA").run {
            initSign(keyPair.private)
            update(SHA1_DIGEST_INFO)
            update(token)
            sign()
        }

    /**
     * The public key as adbd stores it in `adb_keys`: base64 of the `RSAPublicKey` struct, a space
     * and the host name, ended by a NUL in the AUTH payload.
     */
    fun adbPublicKey(name: String): ByteArray =
        (Base64.encodeToString(rsaPublicKeyStruct(publicKey), Base64.NO_WRAP) + " " + name + "\u0000")
            .toByteArray(Charsets.UTF_8)

    /** A self-signed certificate over this key, the form adbd's TLS ports read the key from. */
    val certificate: X509Certificate by lazy { selfSigned(keyPair) }

    /**
     * A TLS 1.3 context that always offers this key's certificate and accepts the peer's
     * certificate as it is: adbd decides by the key, and pairing binds the peer by its code.
     */
    fun sslContext(): SSLContext = SSLContext.getInstance("TLS").apply {
        init(arrayOf(KeyManager(keyPair.private, certificate)), arrayOf(AcceptAnyPeer), null)
    }

    private class KeyManager(
        private val key: PrivateKey,
        private val cert: X509Certificate,
    ) : X509ExtendedKeyManager() {
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
        override fun getCertificateChain(alias: String?) = arrayOf(cert)
        override fun getPrivateKey(alias: String?) = key
    }

    private object AcceptAnyPeer : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = Unit
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        private const val FILE_NAME = "adbkey"
        private const val ALIAS = "adbkey"
        private const val KEY_BITS = 2048

        /** DigestInfo prefix of a SHA-1 digest (RFC 8017, 9.2). */
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        @Volatile
        private var cached: AdbKey? = null

        /** This install's key, made on first use and kept in the app's files. */
        @Synchronized
        fun of(context: Context): AdbKey {
            cached?.let { return it }
            val file = File(context.applicationContext.filesDir, FILE_NAME)
            val key = runCatching { read(file) }.getOrNull() ?: create(file)
            cached = key
            return key
        }

        /** A key that is not stored, for a caller that brings its own. */
        fun generate(): AdbKey = AdbKey(
            KeyPairGenerator.getInstance("RSA").apply { initialize(KEY_BITS) }.generateKeyPair(),
        )

        private fun read(file: File): AdbKey? {
            if (!file.isFile) return null
            val private = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(file.readBytes())) as RSAPrivateCrtKey
            val public = KeyFactory.getInstance("RSA")
                .generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent))
            return AdbKey(KeyPair(public, private))
        }

        private fun create(file: File): AdbKey {
            val key = generate()
            file.parentFile?.mkdirs()
            file.writeBytes(key.keyPair.private.encoded)
            return key
        }

        /**
         * Android's `RSAPublicKey` struct, little-endian 32-bit words: the word count, -1/n[0]
         * mod 2^32, the modulus, R^2 mod n (R = 2^bits) and the exponent.
         */
        fun rsaPublicKeyStruct(key: RSAPublicKey): ByteArray {
            val n = key.modulus
            val words = KEY_BITS / 32
            val r32 = BigInteger.ONE.shiftLeft(32)
            val n0inv = r32.subtract(n.mod(r32).modInverse(r32)).toLong()
            val rr = BigInteger.ONE.shiftLeft(KEY_BITS).pow(2).mod(n)
            val out = java.nio.ByteBuffer.allocate(4 * (3 + 2 * words)).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            out.putInt(words)
            out.putInt(n0inv.toInt())
            putWords(out, n, words)
            putWords(out, rr, words)
            out.putInt(key.publicExponent.toInt())
            return out.array()
        }

        private fun putWords(out: java.nio.ByteBuffer, value: BigInteger, words: Int) {
            val mask = BigInteger.valueOf(0xffffffffL)
            var v = value
            repeat(words) {
                out.putInt(v.and(mask).toLong().toInt())
                v = v.shiftRight(32)
            }
        }

        /** A version 3 certificate without extensions, signed by its own key (SHA-256 with RSA). */
        private fun selfSigned(keyPair: KeyPair): X509Certificate {
            val sha256WithRsa = der(0x30, oid(byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 0x01, 0x01, 0x0b)), der(0x05))
            val name = der(0x30, der(0x31, der(0x30, oid(byteArrayOf(0x55, 0x04, 0x03)), der(0x0c, "CallVault".toByteArray()))))
            val now = System.currentTimeMillis()
            val validity = der(0x30, utcTime(now - DAY_MS), utcTime(now + 20 * 365 * DAY_MS))
            val tbs = der(
                0x30,
                der(0xa0, der(0x02, byteArrayOf(2))),
                der(0x02, BigInteger.valueOf(now).toByteArray()),
                sha256WithRsa,
                name,
                validity,
                name,
                keyPair.public.encoded,
            )
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(keyPair.private)
                update(tbs)
                sign()
            }
            val cert = der(0x30, tbs, sha256WithRsa, der(0x03, byteArrayOf(0) + signature))
            return CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream()) as X509Certificate
        }

        private const val DAY_MS = 24 * 60 * 60 * 1000L

        private fun oid(body: ByteArray) = der(0x06, body)

        private fun utcTime(ms: Long): ByteArray = der(
            0x17,
            SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(ms)).toByteArray(),
        )

        /** One DER element: tag, definite length, then the parts joined. */
        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = ByteArrayOutputStream().apply { parts.forEach { write(it) } }.toByteArray()
            val out = ByteArrayOutputStream()
            out.write(tag)
            val len = body.size
            when {
                len < 0x80 -> out.write(len)
                len < 0x100 -> { out.write(0x81); out.write(len) }
                else -> { out.write(0x82); out.write(len shr 8); out.write(len and 0xff) }
            }
            out.write(body)
            return out.toByteArray()
        }
    }
}
