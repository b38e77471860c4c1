package com.cyremex.callvault.integrations.adb

import android.net.ssl.SSLSockets
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLSocket

/**
 * The client half of wireless-debugging pairing ("Pair device with pairing code").
 *
 * Over TLS 1.3 to the pairing port, both sides run [Spake2] with the six-digit code plus 64
 * bytes of TLS keying material as the password, derive an AES-128-GCM key from the shared key
 * (HKDF-SHA256), and exchange sealed peer info: ours carries the adb public key, which adbd then
 * trusts. Packets are a 6-byte header (version 1, type, big-endian payload length) and a payload.
 *
 * A wrong code gives a different key, so the peer's sealed info does not open (or adbd closes on
 * ours): the pairing is refused with [AdbPairingRefused].
 */
internal object AdbPairing {
    const val VERSION = 1
    const val TYPE_SPAKE2_MSG = 0
    const val TYPE_PEER_INFO = 1
    const val HEADER_SIZE = 6
    const val MAX_PAYLOAD = 2 * PeerInfo.SIZE

    /** adb's label for the 64 bytes of TLS keying material mixed into the password. */
    const val EXPORTER_LABEL = "adb-label\u0000"
    const val EXPORTED_KEY_SIZE = 64

    val CLIENT_NAME = "adb pair client\u0000".toByteArray(Charsets.US_ASCII)
    val SERVER_NAME = "adb pair server\u0000".toByteArray(Charsets.US_ASCII)
    private val HKDF_INFO = "adb pairing_auth aes-128-gcm key".toByteArray(Charsets.US_ASCII)

    /**
     * Pairs with the pairing service at [host]:[port] using [code]; returns the peer's info (the
     * device GUID) on success.
     *
     * [exporter] reads the TLS keying material; the platform's exporter by default.
     */
    fun pair(
        host: String,
        port: Int,
        code: String,
        key: AdbKey,
        keyName: String,
        timeoutMs: Int = 10_000,
        exporter: (SSLSocket) -> ByteArray = ::exportKeyingMaterial,
    ): String {
        val raw = Socket()
        try {
            raw.connect(InetSocketAddress(host, port), timeoutMs)
            raw.soTimeout = timeoutMs
            val tls = key.sslContext().socketFactory.createSocket(raw, host, port, true) as SSLSocket
            tls.enabledProtocols = arrayOf("TLSv1.3")
            tls.useClientMode = true
            tls.startHandshake()
            val input = DataInputStream(tls.inputStream)
            val output = DataOutputStream(tls.outputStream)

            val spake = Spake2(Spake2.Role.ALICE, CLIENT_NAME, SERVER_NAME)
            val password = code.trim().toByteArray(Charsets.UTF_8) + exporter(tls)
            writePacket(output, TYPE_SPAKE2_MSG, spake.generateMessage(password))
            val theirs = readPacket(input, TYPE_SPAKE2_MSG)
            val cipher = PairingCipher(spake.processMessage(theirs))

            writePacket(output, TYPE_PEER_INFO, cipher.seal(PeerInfo.encode(PeerInfo.ADB_RSA_PUB_KEY, key.adbPublicKey(keyName))))
            val sealed = try {
                readPacket(input, TYPE_PEER_INFO)
            } catch (e: IOException) {
                // adbd closes the connection when our info did not open with its key.
                throw AdbPairingRefused("the pairing service closed: wrong pairing code?")
            }
            val info = try {
                cipher.open(sealed)
            } catch (e: AEADBadTagException) {
                throw AdbPairingRefused("the pairing code did not match")
            }
            return PeerInfo.text(info)
        } finally {
            runCatching { raw.close() }
        }
    }

    /** The platform's TLS exporter (RFC 8446, 7.5) for [EXPORTER_LABEL]. */
    fun exportKeyingMaterial(socket: SSLSocket): ByteArray =
        SSLSockets.exportKeyingMaterial(socket, EXPORTER_LABEL, null, EXPORTED_KEY_SIZE)

    fun writePacket(out: DataOutputStream, type: Int, payload: ByteArray) {
        out.writeByte(VERSION)
        out.writeByte(type)
        out.writeInt(payload.size)
        out.write(payload)
        out.flush()
    }

    fun readPacket(input: DataInputStream, expectedType: Int): ByteArray {
        val version = input.readUnsignedByte()
        val type = input.readUnsignedByte()
        val size = input.readInt()
        if (version != VERSION) throw IOException("pairing packet version $version")
        if (type != expectedType) throw IOException("pairing packet type $type, wanted $expectedType")
        if (size <= 0 || size > MAX_PAYLOAD) throw IOException("pairing payload of $size bytes")
        return ByteArray(size).also(input::readFully)
    }

    /** AES-128-GCM with the HKDF-derived key; each direction counts its own 64-bit nonce. */
    class PairingCipher(sharedKey: ByteArray) {
        private val key = SecretKeySpec(hkdfSha256(sharedKey, HKDF_INFO, 16), "AES")
        private var sealCount = 0L
        private var openCount = 0L

        fun seal(plain: ByteArray): ByteArray = run(Cipher.ENCRYPT_MODE, sealCount++, plain)

        fun open(sealed: ByteArray): ByteArray = run(Cipher.DECRYPT_MODE, openCount++, sealed)

        private fun run(mode: Int, counter: Long, data: ByteArray): ByteArray {
            val nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(counter).array()
            return Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, key, GCMParameterSpec(128, nonce))
                doFinal(data)
            }
        }

        /** RFC 5869 with an empty salt. */
        private fun hkdfSha256(secret: ByteArray, info: ByteArray, length: Int): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
            val prk = mac.doFinal(secret)
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(info)
            mac.update(1)
            return mac.doFinal().copyOf(length)
        }
    }

    /** adb's PeerInfo: a type byte and 8191 bytes of NUL-padded data. */
    object PeerInfo {
        const val SIZE = 8192
        const val ADB_RSA_PUB_KEY = 0
        const val ADB_DEVICE_GUID = 1

        fun encode(type: Int, data: ByteArray): ByteArray {
            val out = ByteArray(SIZE)
            out[0] = type.toByte()
            data.copyInto(out, 1, 0, minOf(data.size, SIZE - 1))
            return out
        }

        fun type(info: ByteArray): Int = info[0].toInt() and 0xff

        fun text(info: ByteArray): String {
            val end = (1 until info.size).firstOrNull { info[it] == 0.toByte() } ?: info.size
            return String(info, 1, end - 1, Charsets.UTF_8)
        }
    }
}

/** The pairing service turned the code down. */
internal class AdbPairingRefused(message: String) : IOException(message)
