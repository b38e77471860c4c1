package com.cyremex.callvault.integrations.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

/**
 * One authenticated connection to an adbd, speaking the adb wire protocol
 * (CNXN, STLS, AUTH, OPEN, OKAY, WRTE, CLSE: 24-byte little-endian headers, each
 * with the bitwise NOT of its command as magic).
 *
 * A plain port answers CNXN with AUTH, and the key signs the token (or, for a key
 * adbd does not know yet, offers the public key, which adbd asks the user about).
 * A wireless-debugging port answers STLS: the socket becomes TLS 1.3 with the
 * key's certificate, and adbd admits only keys that are paired.
 *
 * Streams are run one at a time, so a caller serialises its use.
 */
internal class AdbConnection private constructor(
    private val socket: Socket,
    private var input: DataInputStream,
    private var output: OutputStream,
) : Closeable {

    /** The port this connection reached, for logs. */
    var port: Int = 0
        private set

    /** True when the connection went through STLS. */
    var isTls: Boolean = false
        private set

    private var maxPayload = AdbWireProbe.MAX_PAYLOAD
    private var nextLocalId = 1

    @Volatile
    private var closed = false

    val isOpen: Boolean get() = !closed && !socket.isClosed

    /**
     * Runs `shell:<command>` and returns everything it wrote (stdout and stderr, as the raw shell
     * service mixes them) once the stream closes.
     */
    @Synchronized
    fun shell(command: String, timeoutMs: Int = SHELL_TIMEOUT_MS): String =
        service("shell:$command", timeoutMs)

    /**
     * Opens the service [destination] (e.g. `shell:…`, `tcpip:5555`, `usb:`) and reads it to its
     * end. adbd closing the stream without OKAY means it refused the service.
     */
    @Synchronized
    fun service(destination: String, timeoutMs: Int = SHELL_TIMEOUT_MS): String {
        check(isOpen) { "adb connection is closed" }
        val localId = nextLocalId++
        socket.soTimeout = timeoutMs
        try {
            write(A_OPEN, localId, 0, (destination + "\u0000").toByteArray(Charsets.UTF_8))
            var remoteId = 0
            val out = StringBuilder()
            while (true) {
                val p = read()
                if (p.arg1 != localId) continue
                when (p.command) {
                    A_OKAY -> remoteId = p.arg0
                    A_WRTE -> {
                        out.append(String(p.data, Charsets.UTF_8))
                        write(A_OKAY, localId, p.arg0, EMPTY)
                    }
                    A_CLSE -> {
                        if (remoteId == 0) throw IOException("adbd refused $destination")
                        write(A_CLSE, localId, remoteId, EMPTY)
                        return out.toString()
                    }
                }
            }
        } catch (e: IOException) {
            close()
            throw e
        }
    }

    override fun close() {
        closed = true
        runCatching { socket.close() }
    }

    private fun write(command: Int, arg0: Int, arg1: Int, data: ByteArray) {
        output.write(packet(command, arg0, arg1, data))
        output.flush()
    }

    private fun read(): Packet = readPacket(input, maxPayload)

    internal class Packet(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    companion object {
        const val A_CNXN = AdbWireProbe.A_CNXN
        const val A_AUTH = AdbWireProbe.A_AUTH
        const val A_STLS = AdbWireProbe.A_STLS
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_WRTE = 0x45545257
        const val A_CLSE = 0x45534c43

        const val A_STLS_VERSION = 0x01000000
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3

        private const val SHELL_TIMEOUT_MS = 15_000
        private val EMPTY = ByteArray(0)
        private const val BANNER = "host::features=shell_v2,cmd\u0000"

        /**
         * Connects to [host]:[port] and authenticates with [key].
         *
         * [userApprovalMs] bounds the wait after a new key was offered, while the phone asks the
         * user. Throws [AdbAuthRefused] when adbd turned the key away (a TLS port that does not
         * know it, or a plain port that closed on it).
         */
        fun open(
            host: String,
            port: Int,
            key: AdbKey,
            keyName: String,
            connectTimeoutMs: Int = 2_000,
            readTimeoutMs: Int = 5_000,
            userApprovalMs: Int = 0,
        ): AdbConnection {
            val raw = Socket()
            try {
                raw.connect(InetSocketAddress(host, port), connectTimeoutMs)
                raw.soTimeout = readTimeoutMs
                raw.tcpNoDelay = true
                val conn = AdbConnection(raw, DataInputStream(raw.getInputStream().buffered()), raw.getOutputStream())
                conn.port = port
                conn.handshake(host, port, key, keyName, readTimeoutMs, userApprovalMs)
                return conn
            } catch (e: Throwable) {
                runCatching { raw.close() }
                throw e
            }
        }

        fun packet(command: Int, arg0: Int, arg1: Int, data: ByteArray): ByteArray {
            val checksum = data.fold(0) { acc, b -> acc + (b.toInt() and 0xff) }
            return ByteBuffer.allocate(AdbWireProbe.HEADER_SIZE + data.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size).putInt(checksum)
                .putInt(command.inv()).put(data).array()
        }

        fun readPacket(input: InputStream, maxPayload: Int): Packet {
            val data = if (input is DataInputStream) input else DataInputStream(input)
            val header = ByteArray(AdbWireProbe.HEADER_SIZE)
            data.readFully(header)
            val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = b.getInt(0)
            val length = b.getInt(12)
            if (b.getInt(20) != command.inv()) throw IOException("not an adb packet")
            if (length < 0 || length > maxPayload) throw IOException("adb payload of $length bytes")
            val body = ByteArray(length)
            data.readFully(body)
            return Packet(command, b.getInt(4), b.getInt(8), body)
        }
    }

    private fun handshake(host: String, port: Int, key: AdbKey, keyName: String, readTimeoutMs: Int, userApprovalMs: Int) {
        write(A_CNXN, AdbWireProbe.A_VERSION, AdbWireProbe.MAX_PAYLOAD, BANNER.toByteArray(Charsets.UTF_8))
        var signed = false
        while (true) {
            val p = try {
                read()
            } catch (e: IOException) {
                // Past TLS or a signature, adbd hanging up is its answer to the key.
                if (signed || isTls || e is SSLException) throw AdbAuthRefused("adbd on :$port refused the key: ${e.message}")
                throw e
            }
            when (p.command) {
                A_STLS -> {
                    write(A_STLS, A_STLS_VERSION, 0, EMPTY)
                    val tls = key.sslContext().socketFactory.createSocket(socket, host, port, true) as SSLSocket
                    tls.enabledProtocols = arrayOf("TLSv1.3")
                    tls.useClientMode = true
                    try {
                        tls.startHandshake()
                    } catch (e: IOException) {
                        throw AdbAuthRefused("adbd on :$port refused the key over TLS: ${e.message}")
                    }
                    input = DataInputStream(tls.inputStream.buffered())
                    output = tls.outputStream
                    isTls = true
                }
                A_AUTH -> {
                    if (p.arg0 != AUTH_TOKEN) throw IOException("unexpected AUTH type ${p.arg0}")
                    if (!signed) {
                        signed = true
                        write(A_AUTH, AUTH_SIGNATURE, 0, key.signToken(p.data))
                    } else {
                        // The signature was not accepted: offer the key, which the phone asks
                        // the user about. Without time for that, it is a refusal.
                        if (userApprovalMs <= 0) throw AdbAuthRefused("adbd on :$port does not know the key")
                        write(A_AUTH, AUTH_RSAPUBLICKEY, 0, key.adbPublicKey(keyName))
                        socket.soTimeout = userApprovalMs
                    }
                }
                A_CNXN -> {
                    maxPayload = p.arg1.coerceIn(4096, AdbWireProbe.MAX_PAYLOAD * 4)
                    socket.soTimeout = readTimeoutMs
                    return
                }
                else -> throw IOException("unexpected adb packet 0x${Integer.toHexString(p.command)}")
            }
        }
    }
}

/** adbd is there but does not take this key: it was never paired, or the pairing was revoked. */
internal class AdbAuthRefused(message: String) : IOException(message)
