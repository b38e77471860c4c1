/*
 * STAND-IN, for tests only: a plain stand-in for the capture server that runs on the phone in
 * a privileged process (the scrcpy-server asset, started through Shizuku or through the phone's
 * own adbd with app_process), which cannot be had on a build machine.
 *
 * It listens on a free loopback port of this machine, admits callers that send its token, and
 * answers the commands of RecorderConnection's protocol (PING, IS_RECORDING, DUMP, STOP, DESTROY,
 * RECORD, and ALLOW_WIRELESS_DEBUGGING, which it passes on to the system: here the stand-in
 * adbd's [StandInAdbd.allowNetwork]). Asked to record, it streams the audio of the WAV file the
 * test gives it, as the real server streams the phone's call audio: the codec id, an OpusHead config packet, then Opus
 * packets of 20 ms (encoded with libopus through opus-java, as the phone's encoder would), with
 * their scrcpy 12-byte headers. After the file's last packet it waits for STOP, then ends the
 * stream. [register] records its port and token where the app looks for a started recorder.
 * `DUMP voip_caller <package>` answers the title of the call notification the test posts for that
 * app ([callNotifications]), as the real server reads it as the shell user.
 */
package com.cyremex.callvault.stubs

import android.content.Context
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioStream
import com.cyremex.callvault.server.RecorderConnection
import club.minnced.opus.util.OpusLibrary
import com.sun.jna.ptr.PointerByReference
import tomp2p.opuswrapper.Opus
import java.io.BufferedReader
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import java.nio.ShortBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class StandInCaptureServer(
    private val wav: File,
    private val token: String = "standin-token",
) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getByName(RecorderConnection.LOOPBACK))
    private val stop = CountDownLatch(1)

    @Volatile private var stopRequested = CountDownLatch(1)
    @Volatile private var closed = false

    /** Whether a capture is being streamed now. */
    @Volatile var recording = false
        private set

    /**
     * The call notifications other apps have posted on the phone, package to title, which the
     * real server reads as the shell user; `DUMP voip_caller <package>` answers the title.
     */
    val callNotifications: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Every command received, in order. */
    val commands: MutableList<String> = CopyOnWriteArrayList()

    /** Counts down once the whole file has been streamed. */
    val fileSent = CountDownLatch(1)

    val port: Int get() = server.localPort

    init {
        thread(name = "standin-capture-accept", isDaemon = true) {
            while (!closed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(name = "standin-capture-conn", isDaemon = true) {
                    runCatching { serve(socket) }.onFailure { System.err.println("stand-in capture server: $it") }
                    runCatching { socket.close() }
                }
            }
        }
    }

    /** Tells the app where this recorder listens, as the app does when it starts one. */
    fun register(context: Context) = RecorderConnection.remember(context, port, token)

    override fun close() {
        closed = true
        stop.countDown()
        stopRequested.countDown()
        runCatching { server.close() }
    }

    private fun serve(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val out = socket.getOutputStream()
        if (reader.readLine() != token) {
            out.write("ERR bad token\n".toByteArray())
            return
        }
        val command = reader.readLine() ?: return
        commands += command
        val words = command.split(' ')
        fun answer(text: String) = out.write("$text\n".toByteArray())
        when (words[0]) {
            "PING" -> answer("OK")
            "IS_RECORDING" -> answer(recording.toString())
            "DUMP" -> if (words.getOrNull(1) == "voip_caller") {
                answer("${callNotifications[words.getOrNull(2)] ?: ""}\n.")
            } else {
                answer("${words.getOrNull(1)}: stand-in capture server\n.")
            }
            "STOP" -> {
                answer(if (recording) "OK" else "IDLE")
                stopRequested.countDown()
            }
            "DESTROY" -> {
                answer("OK")
                close()
            }
            "ALLOW_WIRELESS_DEBUGGING" -> {
                val adbd = StandInAdbd.running
                adbd?.allowNetwork(words.getOrNull(1) == "true")
                answer(if (adbd != null) "APPROVED" else "REFUSED")
            }
            "RECORD" -> {
                val options = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
                if (recording) {
                    answer("ERR already recording")
                    return
                }
                answer("OK")
                out.flush()
                stream(DataOutputStream(out.buffered()), options)
            }
            else -> answer("ERR unknown command")
        }
        out.flush()
    }

    private fun stream(out: DataOutputStream, options: Map<String, String>) {
        recording = true
        stopRequested = CountDownLatch(1)
        val sent = fileSent
        try {
            val wanted = options["audio_channels"]?.toIntOrNull() ?: 1
            val pcm = Wav.read(wav)
            val channels = if (wanted == 2 && pcm.channels == 2) 2 else 1
            val samples = if (channels == pcm.channels) pcm.samples else Wav.downmix(pcm.samples, pcm.channels)
            val bitRate = options["audio_bit_rate"]?.toIntOrNull() ?: 24_000
            loadOpus()
            val error = IntBuffer.allocate(1)
            val encoder: PointerByReference = Opus.INSTANCE.opus_encoder_create(48_000, channels, Opus.OPUS_APPLICATION_VOIP, error)
            check(error[0] == Opus.OPUS_OK) { "opus_encoder_create failed: ${error[0]}" }
            Opus.INSTANCE.opus_encoder_ctl(encoder, Opus.OPUS_SET_BITRATE_REQUEST, bitRate)
            out.writeInt(ScrcpyAudioCodec.OPUS.codecId)
            packet(out, ScrcpyAudioStream.FLAG_CONFIG, opusHead(channels))
            val frame = 960
            val encoded = ByteBuffer.allocateDirect(4000)
            var at = 0
            var pts = 0L
            while (at + frame * channels <= samples.size && stopRequested.count > 0L) {
                val input = ShortBuffer.wrap(samples, at, frame * channels).slice()
                encoded.clear()
                val n = Opus.INSTANCE.opus_encode(encoder, input, frame, encoded, 4000)
                check(n > 0) { "opus_encode failed: $n" }
                val bytes = ByteArray(n)
                encoded.get(bytes, 0, n)
                packet(out, pts, bytes)
                at += frame * channels
                pts += 20_000
            }
            out.flush()
            sent.countDown()
            // A call goes on until the app stops the capture.
            stopRequested.await(60, TimeUnit.SECONDS)
        } finally {
            recording = false
            sent.countDown()
            runCatching { out.close() }
        }
    }

    private fun packet(out: DataOutputStream, pts: Long, data: ByteArray) {
        out.writeLong(pts)
        out.writeInt(data.size)
        out.write(data)
    }

    private fun opusHead(channels: Int): ByteArray = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("OpusHead".toByteArray(Charsets.US_ASCII))
        put(1)
        put(channels.toByte())
        putShort(312)
        putInt(48_000)
        putShort(0)
        put(0)
    }.array()

    companion object {
        /** Loads libopus from opus-java's jar, once. */
        @Synchronized
        fun loadOpus() {
            if (!OpusLibrary.isInitialized()) check(OpusLibrary.loadFromJar()) { "libopus could not be loaded" }
        }
    }

    /** 16-bit PCM WAV files, as the tests write them. */
    object Wav {
        class Pcm(val channels: Int, val sampleRate: Int, val samples: ShortArray)

        fun read(file: File): Pcm {
            val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            var channels = 1
            var rate = 48_000
            var at = 12
            while (at + 8 <= b.limit()) {
                val id = String(ByteArray(4) { b.get(at + it) }, Charsets.US_ASCII)
                val size = b.getInt(at + 4)
                if (id == "fmt ") {
                    channels = b.getShort(at + 10).toInt()
                    rate = b.getInt(at + 12)
                }
                if (id == "data") {
                    val samples = ShortArray(size / 2) { b.getShort(at + 8 + it * 2) }
                    return Pcm(channels, rate, samples)
                }
                at += 8 + size
            }
            error("no data chunk in $file")
        }

        fun write(file: File, channels: Int, sampleRate: Int, samples: ShortArray) {
            val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVE".toByteArray())
            b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            b.put("data".toByteArray()).putInt(samples.size * 2)
            samples.forEach { b.putShort(it) }
            file.writeBytes(b.array())
        }

        fun downmix(samples: ShortArray, channels: Int): ShortArray =
            ShortArray(samples.size / channels) { i -> (0 until channels).sumOf { samples[i * channels + it].toInt() }.div(channels).toShort() }
    }
}
