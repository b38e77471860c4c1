/*
 * STAND-IN, for tests only: a plain stand-in for the phone's own adbd and its wireless-debugging
 * pairing service, which cannot be had on a build machine.
 *
 * It listens on a free loopback port of this machine (the port is handed to the app through
 * its settings: the last good connect port, `service.adb.tcp.port`, or the system property
 * `callvault.adb.loopback_port`; never a fixed address), speaks the adb wire protocol (CNXN,
 * STLS, AUTH, OPEN, OKAY, WRTE, CLSE) in TLS mode like wireless debugging or in plain mode like
 * a `tcpip` port, admits only keys it trusts (paired ones), and answers the shell commands the
 * app sends by doing them on the Robolectric device: `settings get/put` through Settings.Global,
 * `svc usb` on a USB function it keeps, `pm grant` through the shadow application, `getprop`, and the
 * `tcpip:`/`usb:` services. Like init, it keeps `init.svc.adbd` in step with the adb settings.
 * Its pairing service runs SPAKE2 with a code; lacking the platform's TLS exporter on the JVM,
 * both ends bind the exchange to the TLS peers' certificates instead ([exporter]).
 */
package com.cyremex.callvault.stubs

import android.app.Application
import android.provider.Settings
import com.cyremex.callvault.integrations.adb.AdbConnection
import com.cyremex.callvault.integrations.adb.AdbKey
import com.cyremex.callvault.integrations.adb.AdbPairing
import com.cyremex.callvault.integrations.adb.Spake2
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.RSAPublicKeySpec
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Collections
import javax.crypto.AEADBadTagException
import javax.net.ssl.SSLSocket

class StandInAdbd(
    private val app: Application,
    private val tls: Boolean = true,
    private val trusted: MutableMap<String, RSAPublicKey> = Collections.synchronizedMap(mutableMapOf()),
    bindPort: Int = 0,
    private val parent: StandInAdbd? = null,
) : Closeable {
    private val server = ServerSocket(bindPort, 50, InetAddress.getLoopbackAddress())
    private val ownKey = AdbKey.generate()
    private val clients = Collections.synchronizedList(mutableListOf<Socket>())
    private val random = SecureRandom()

    @Volatile private var closed = false
    @Volatile private var tcpip: StandInAdbd? = null
    @Volatile private var pairing: ServerSocket? = null
    @Volatile private var usbFunctions = "mtp"

    /** Makes `pm grant` fail as on a phone whose vendor gates shell grants. */
    @Volatile var refuseGrants = false

    val port: Int get() = server.localPort

    init {
        if (tls) {
            setProp("init.svc.adbd", "running")
            setProp("init.svc.mdnsd", "running")
        }
        thread("standin-adbd-accept") {
            while (!closed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                clients += socket
                thread("standin-adbd-conn") { runCatching { serve(socket) }; runCatching { socket.close() } }
            }
        }
        if (tls) {
            thread("standin-init") { followSettings() }
        }
    }

    /** Trusts [key] as adbd trusts a paired or USB-authorised key. */
    internal fun trust(key: AdbKey) {
        trusted[keyId(key.publicKey)] = key.publicKey
    }

    internal fun trusts(key: AdbKey): Boolean = keyId(key.publicKey) in trusted

    /** Opens the pairing service for [code]; returns its loopback port. */
    fun startPairing(code: String): Int {
        val socket = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        pairing = socket
        thread("standin-pairing") {
            while (!closed) {
                val s = runCatching { socket.accept() }.getOrNull() ?: break
                runCatching { pair(s, code) }
                runCatching { s.close() }
            }
        }
        return socket.localPort
    }

    override fun close() {
        closed = true
        runCatching { server.close() }
        runCatching { pairing?.close() }
        tcpip?.close()
        synchronized(clients) { clients.forEach { runCatching { it.close() } } }
    }

    // ── adb ─────────────────────────────────────────────────────────────────

    private fun serve(socket: Socket) {
        var input: InputStream = socket.getInputStream()
        var output: OutputStream = socket.getOutputStream()
        val cnxn = read(input)
        if (cnxn.command != AdbConnection.A_CNXN) return
        if (tls) {
            send(output, AdbConnection.A_STLS, AdbConnection.A_STLS_VERSION, 0)
            if (read(input).command != AdbConnection.A_STLS) return
            val ssl = ownKey.sslContext().socketFactory.createSocket(socket, null, socket.port, true) as SSLSocket
            ssl.useClientMode = false
            ssl.needClientAuth = true
            ssl.startHandshake()
            val peer = ssl.session.peerCertificates.first().publicKey as RSAPublicKey
            if (keyId(peer) !in trusted) return
            input = ssl.inputStream
            output = ssl.outputStream
        } else {
            val token = ByteArray(20).also(random::nextBytes)
            send(output, AdbConnection.A_AUTH, AdbConnection.AUTH_TOKEN, 0, token)
            val signature = read(input)
            if (trusted.values.toList().none { verifies(it, token, signature.data) }) return
        }
        send(output, AdbConnection.A_CNXN, 0x01000001, 256 * 1024, "device::ro.product.name=standin;\u0000".toByteArray())
        var nextId = 100
        while (!closed) {
            val p = try { read(input) } catch (e: EOFException) { return }
            if (p.command != AdbConnection.A_OPEN) continue
            val local = p.arg0
            val mine = nextId++
            val destination = String(p.data, Charsets.UTF_8).trimEnd('\u0000')
            send(output, AdbConnection.A_OKAY, mine, local)
            val reply = when {
                destination.startsWith("shell:") -> shell(destination.removePrefix("shell:"))
                destination.startsWith("tcpip:") -> "restarting in TCP mode port: ${destination.removePrefix("tcpip:")}\n"
                destination == "usb:" -> "restarting in USB mode\n"
                else -> null
            }
            if (reply == null) {
                send(output, AdbConnection.A_CLSE, 0, local)
                continue
            }
            if (reply.isNotEmpty()) {
                send(output, AdbConnection.A_WRTE, mine, local, reply.toByteArray())
                read(input) // OKAY
            }
            send(output, AdbConnection.A_CLSE, mine, local)
            read(input) // CLSE
            when {
                destination.startsWith("tcpip:") -> (parent ?: this).restartTcp(destination.removePrefix("tcpip:").toInt())
                destination == "usb:" -> (parent ?: this).restartUsb()
            }
        }
    }

    private fun restartTcp(port: Int) {
        tcpip?.close()
        tcpip = StandInAdbd(app, tls = false, trusted = trusted, bindPort = port, parent = this)
        setProp("service.adb.tcp.port", port.toString())
    }

    private fun restartUsb() {
        tcpip?.close()
        tcpip = null
        setProp("service.adb.tcp.port", "")
    }

    internal fun shell(command: String): String {
        val args = command.trim().split(Regex("\\s+"))
        val resolver = app.contentResolver
        return when {
            args.size >= 4 && args[0] == "settings" && args[1] == "get" ->
                (Settings.Global.getString(resolver, args[3]) ?: "null") + "\n"
            args.size >= 5 && args[0] == "settings" && args[1] == "put" -> {
                Settings.Global.putString(resolver, args[3], args[4]); ""
            }
            args.size >= 3 && args[0] == "svc" && args[1] == "usb" && args[2] == "getFunctions" -> usbFunctions() + "\n"
            args.size >= 3 && args[0] == "svc" && args[1] == "usb" && args[2] == "setFunctions" -> {
                setUsbFunctions(args.getOrNull(3) ?: ""); ""
            }
            args.size >= 4 && args[0] == "pm" && args[1] == "grant" -> when {
                args[2] != app.packageName -> "Exception occurred while executing 'grant': unknown package ${args[2]}\n"
                refuseGrants -> "Exception occurred while executing 'grant':\njava.lang.SecurityException: " +
                    "grant is not allowed for shell\n"
                else -> { shadowOf(app).grantPermissions(args[3]); "" }
            }
            args.size == 2 && args[0] == "getprop" -> (getProp(args[1]) ?: "") + "\n"
            else -> "/system/bin/sh: ${args[0]}: inaccessible or not found\n"
        }
    }

    /** The USB functions, as `svc usb getFunctions` prints them ("none" for charging only). */
    private fun usbFunctions(): String = usbFunctions.ifEmpty { "none" }

    private fun setUsbFunctions(functions: String) {
        usbFunctions = functions
    }

    /** As init does: adbd runs while USB or wireless debugging is on, and stops when both are off. */
    private fun followSettings() {
        while (!closed) {
            val usb = Settings.Global.getString(app.contentResolver, Settings.Global.ADB_ENABLED)
            val wd = Settings.Global.getString(app.contentResolver, "adb_wifi_enabled")
            if (usb != null || wd != null) setProp("init.svc.adbd", if (usb == "1" || wd == "1") "running" else "stopped")
            try { Thread.sleep(20) } catch (e: InterruptedException) { return }
        }
    }

    // ── pairing ─────────────────────────────────────────────────────────────

    private fun pair(socket: Socket, code: String) {
        val ssl = ownKey.sslContext().socketFactory.createSocket(socket, null, socket.port, true) as SSLSocket
        ssl.useClientMode = false
        ssl.needClientAuth = true
        ssl.startHandshake()
        val input = DataInputStream(ssl.inputStream)
        val output = DataOutputStream(ssl.outputStream)
        val spake = Spake2(Spake2.Role.BOB, AdbPairing.SERVER_NAME, AdbPairing.CLIENT_NAME)
        val theirs = AdbPairing.readPacket(input, AdbPairing.TYPE_SPAKE2_MSG)
        AdbPairing.writePacket(output, AdbPairing.TYPE_SPAKE2_MSG, spake.generateMessage(code.toByteArray() + exporter(ssl)))
        val cipher = AdbPairing.PairingCipher(spake.processMessage(theirs))
        val info = try {
            cipher.open(AdbPairing.readPacket(input, AdbPairing.TYPE_PEER_INFO))
        } catch (e: AEADBadTagException) {
            return // wrong code: close, as adbd does
        }
        if (AdbPairing.PeerInfo.type(info) != AdbPairing.PeerInfo.ADB_RSA_PUB_KEY) return
        val keyText = AdbPairing.PeerInfo.text(info).substringBefore(' ')
        trusted[keyText] = parseKey(Base64.getDecoder().decode(keyText))
        val guid = AdbPairing.PeerInfo.encode(AdbPairing.PeerInfo.ADB_DEVICE_GUID, "adb-standin-guid".toByteArray())
        AdbPairing.writePacket(output, AdbPairing.TYPE_PEER_INFO, cipher.seal(guid))
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun read(input: InputStream) = AdbConnection.readPacket(input, 1 shl 20)

    private fun send(out: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        out.write(AdbConnection.packet(command, arg0, arg1, data))
        out.flush()
    }

    private fun verifies(key: RSAPublicKey, token: ByteArray, signature: ByteArray): Boolean = runCatching {
        Signature.getInstance("NONEwithRSA").run {
            initVerify(key)
            update(SHA1_DIGEST_INFO + token)
            verify(signature)
        }
    }.getOrDefault(false)

    private fun keyId(key: RSAPublicKey): String =
        Base64.getEncoder().encodeToString(AdbKey.rsaPublicKeyStruct(key))

    /** Android's `RSAPublicKey` struct back to a key: word count, n0inv, n, rr, exponent. */
    private fun parseKey(struct: ByteArray): RSAPublicKey {
        val b = ByteBuffer.wrap(struct).order(ByteOrder.LITTLE_ENDIAN)
        val words = b.getInt(0)
        val n = ByteArray(words * 4) { struct[8 + words * 4 - 1 - it] }
        val e = b.getInt(8 + 8 * words)
        return KeyFactory.getInstance("RSA")
            .generatePublic(RSAPublicKeySpec(BigInteger(1, n), BigInteger.valueOf(e.toLong()))) as RSAPublicKey
    }

    private fun setProp(key: String, value: String) = ShadowSystemProperties.override(key, value)

    private fun getProp(key: String): String? = runCatching {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String
    }.getOrNull()

    private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

    companion object {
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        /**
         * The stand-in's keying material: SHA-512 of the client's and then the server's
         * certificate, which both ends of a TLS connection see alike.
         */
        fun exporter(socket: SSLSocket): ByteArray {
            val local = socket.session.localCertificates.first().encoded
            val peer = socket.session.peerCertificates.first().encoded
            val (client, server) = if (socket.useClientMode) local to peer else peer to local
            return MessageDigest.getInstance("SHA-512").digest(client + server)
        }
    }
}
