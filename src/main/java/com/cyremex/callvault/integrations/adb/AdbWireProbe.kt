package com.cyremex.callvault.integrations.adb

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Asks a port "is adb behind you?" by speaking the adb wire protocol.
 *
 * A live adb daemon answers a `CNXN` packet with a 24-byte header of its own.
 * So we open the port, send `CNXN`, and read the reply.
 *
 * A daemon that has not yet accepted the host's RSA key answers `AUTH`, which
 * proves *an adb daemon*, not a particular one.
 */
object AdbWireProbe {
    // adb's magic numbers are the little-endian bytes of their ASCII names:
    //   'C','N','X','N' -> 0x4e584e43    'A','U','T','H' -> 0x48545541
    //   'S','T','L','S' -> 0x534c5453
    const val A_CNXN = 0x4e584e43
    const val A_AUTH = 0x48545541
    const val A_STLS = 0x534c5453
    const val A_VERSION = 0x0100_0001
    const val MAX_PAYLOAD = 262_144
    const val HEADER_SIZE = 24

    // "host::" + NUL, the host banner of the CNXN payload.
    private const val PROBE_BANNER = "host::\u0000"

    /** Builds the CNXN frame: a 24-byte header followed by the banner. */
    fun cnxnPacket(): ByteArray {
        val body = PROBE_BANNER.toByteArray(Charsets.UTF_8)
        // Bytes are summed as unsigned values so any byte of 0x80 or more adds rather than
        // subtracts. For "host::" plus NUL: 104+111+115+116+58+58+0 = 562, in a 24+7 = 31-byte
        // frame.
        val checksum = body.fold(0) { acc, b -> acc + (b.toInt() and 0xff) }
        return ByteBuffer.allocate(HEADER_SIZE + body.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(A_CNXN)
            .putInt(A_VERSION)
            .putInt(MAX_PAYLOAD)
            .putInt(body.size)
            .putInt(checksum)
            .putInt(A_CNXN.inv()) // magic
            .put(body)
            .array()
    }

    /**
     * Reads the verdict from a reply header.
     *
     * [header] may be short: a peer that accepts the hello and then goes quiet
     * is treated as not adb.
     */
    fun classify(header: ByteArray): PortProbe {
        if (header.size < HEADER_SIZE) return PortProbe.OPEN_NOT_ADB
        val b = ByteBuffer.wrap(header, 0, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        val command = b.getInt(0)
        val magic = b.getInt(20)
        // A real adb header carries the bitwise NOT of its command at offset 20, so arbitrary
        // bytes from another service are very unlikely to pass.
        if (magic != command.inv()) return PortProbe.OPEN_NOT_ADB
        return when (command) {
            A_STLS -> PortProbe.ADB_TLS
            // AUTH counts as plain adb: the daemon speaks the unencrypted protocol but still wants
            // a key.
            A_CNXN, A_AUTH -> PortProbe.ADB_PLAIN
            else -> PortProbe.OPEN_NOT_ADB
        }
    }

    /**
     * Asks [host]:[port] who is home, in at most [connectTimeoutMs] + [readTimeoutMs].
     *
     * A failed connect comes back as [PortProbe.CLOSED]. A *filtered* port does
     * not refuse, it ignores us, so the read timeout is what keeps us from
     * hanging there. I/O failures after connecting give [PortProbe.OPEN_NOT_ADB].
     */
    fun probe(host: String, port: Int, connectTimeoutMs: Int, readTimeoutMs: Int): PortProbe {
        // The socket is created outside the try so that the finally can close it even when connect
        // fails.
        val socket = Socket()
        return try {
            try {
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            } catch (_: IOException) {
                // This return still passes through the finally, so the socket is closed.
                return PortProbe.CLOSED
            }
            try {
                // Set only after connecting; connect has its own timeout, and this one bounds each
                // read.
                socket.soTimeout = readTimeoutMs
                socket.tcpNoDelay = true

                val out = socket.getOutputStream()
                out.write(cnxnPacket())
                out.flush()

                classify(socket.getInputStream().readHeader())
            } catch (_: IOException) {
                // Connected, so it is not closed; it just would not say adb.
                PortProbe.OPEN_NOT_ADB
            }
        } finally {
            socket.closeQuietly()
        }
    }

    /** Reads toward a header, stopping early only at EOF — `read` alone may give less. */
    private fun InputStream.readHeader(): ByteArray {
        val buf = ByteArray(HEADER_SIZE)
        var got = 0
        while (got < HEADER_SIZE) {
            val n = read(buf, got, HEADER_SIZE - got)
            if (n < 0) break
            got += n
        }
        // Trimmed to the bytes actually received, so classify sees a short header on early EOF.
        return buf.copyOf(got)
    }

    private fun Socket.closeQuietly() {
        runCatching { close() }
    }
}
