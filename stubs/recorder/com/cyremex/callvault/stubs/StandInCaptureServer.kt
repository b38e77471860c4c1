/*
 * STAND-IN, for tests only: a plain stand-in for the capture server that runs on the phone in
 * a privileged process (the scrcpy-server asset, started through Shizuku or through the phone's
 * own adbd with app_process), which cannot be had on a build machine.
 *
 * It listens on a free loopback port of this machine, admits callers that send its token, and
 * answers the commands of RecorderConnection's protocol (PING, IS_RECORDING, DUMP, STOP, DESTROY,
 * RECORD, and ALLOW_WIRELESS_DEBUGGING, which it passes on to the system: here the stand-in
 * adbd's [StandInAdbd.allowNetwork]). Only the phone's audio is stood in for: the WAV file the test gives it plays the two
 * capture sources, its left channel the mic (near, uplink) and its right channel the call's
 * playback (far, downlink), in 20 ms chunks stamped with their content time. What is done with
 * them is the project's own server code: SlotPairer pairs the two sources' chunks, SafeFarAligner
 * delays the far side to where its echo is heard in the mic, StereoBitRate and StereoEncoder
 * choose stereo or mono (mono mixed down by PcmDownmix), a source whose start dies as
 * VendorStartCrash describes is left silent, and SpeakerTurnDetector notes who speaks when
 * (DUMP speaker_turns, SpeakerTurnCodec-encoded). The phone's encoder is stood in for twice: a
 * Robolectric MediaCodec for audio/opus that StereoEncoder configures (it refuses two channels when
 * [stereoEncoder] is false), and libopus through opus-java, which encodes the chosen channels at
 * the configured rate. The stream is the real server's: the codec id, an OpusHead config packet,
 * then 20 ms Opus packets with their scrcpy 12-byte headers. After the file's last packet it
 * waits for STOP, then ends the stream. [register] records its port and token where the app looks
 * for a started recorder.
 * `DUMP voip_caller <package>` answers the title of the call notification the test posts for that
 * app ([callNotifications]), as the real server reads it as the shell user.
 */
package com.cyremex.callvault.stubs

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioStream
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.server.SlotPairer
import com.cyremex.callvault.server.StereoBitRate
import com.cyremex.callvault.server.StereoEncoder
import com.cyremex.callvault.server.VendorStartCrash
import com.cyremex.callvault.server.echo.SafeFarAligner
import com.cyremex.callvault.server.speakers.SpeakerTurnCodec
import com.cyremex.callvault.server.speakers.SpeakerTurnDetector
import com.cyremex.callvault.utils.PcmDownmix
import org.robolectric.shadows.ShadowMediaCodec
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
    /** Whether the phone's Opus encoder takes two channels. */
    private val stereoEncoder: Boolean = true,
    /** Whether the downlink's AudioRecord (a vendor derivative) dies inside startRecording. */
    private val farStartCrashes: Boolean = false,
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

    /** What the server logged (encoder fallbacks, echo delays, a source's start crash). */
    val log: MutableList<String> = CopyOnWriteArrayList()

    /** The last capture's speaker turns, SpeakerTurnCodec-encoded. */
    @Volatile private var capturedTurns = ""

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
            "DUMP" -> when (words.getOrNull(1)) {
                "voip_caller" -> answer("${callNotifications[words.getOrNull(2)] ?: ""}\n.")
                "speaker_turns" -> answer("$capturedTurns\n.")
                else -> answer("${words.getOrNull(1)}: stand-in capture server\n.")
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
        capturedTurns = ""
        val sent = fileSent
        try {
            val pcm = Wav.read(wav)
            val near = Source(channelOf(pcm, 0))
            val far = try {
                Source(channelOf(pcm, pcm.channels - 1)).also { if (farStartCrashes) throw vendorStartCrash() }
            } catch (e: Throwable) {
                if (!VendorStartCrash.matches(e)) throw e
                log += "Downlink AudioRecord died in startRecording (vendor); capturing the mic alone"
                Source(ShortArray(0))
            }
            val wantsStereo = options["audio_channels"] == StereoBitRate.STEREO.toString()
            val bitRate = options["audio_bit_rate"]?.toIntOrNull() ?: 24_000
            // A stereo request carries the rate StereoBitRate.requestedRate doubled from the mono one.
            val monoRate = if (wantsStereo) bitRate / 2 else bitRate
            var encoder: MediaCodec? = null
            val channels = StereoBitRate.encodeChannels(wantsStereo, if (far.started) StereoBitRate.STEREO else StereoBitRate.MONO) {
                registerPhoneEncoder()
                encoder = StereoEncoder.open(
                    ScrcpyAudioCodec.OPUS.mimeType, RATE, ScrcpyAudioCodec.OPUS, monoRate, CHUNK_BYTES * 2,
                ) { log += it }
                true
            }
            val rate = encoder?.inputFormat?.getInteger(MediaFormat.KEY_BIT_RATE) ?: monoRate
            runCatching { encoder?.release() }
            loadOpus()
            val error = IntBuffer.allocate(1)
            val opus: PointerByReference = Opus.INSTANCE.opus_encoder_create(RATE, channels, Opus.OPUS_APPLICATION_VOIP, error)
            check(error[0] == Opus.OPUS_OK) { "opus_encoder_create failed: ${error[0]}" }
            Opus.INSTANCE.opus_encoder_ctl(opus, Opus.OPUS_SET_BITRATE_REQUEST, rate)
            out.writeInt(ScrcpyAudioCodec.OPUS.codecId)
            packet(out, ScrcpyAudioStream.FLAG_CONFIG, opusHead(channels))
            val pairer = SlotPairer(CHUNK_NANOS)
            val aligner = SafeFarAligner(CHUNK_BYTES) { log += it }
            val turns = SpeakerTurnDetector(RATE)
            val stereo = ByteArray(CHUNK_BYTES * 2)
            val mono = ByteArray(CHUNK_BYTES)
            val encoded = ByteBuffer.allocateDirect(4000)
            var slot = pairer.anchor(near.headNanos, far.headNanos)
            var pts = 0L
            while ((near.headNanos != null || far.headNanos != null) && stopRequested.count > 0L) {
                val nearChunk = near.take(pairer, slot)
                val farChunk = aligner.align(nearChunk, far.take(pairer, slot))
                for (i in 0 until FRAMES) {
                    stereo[4 * i] = nearChunk[2 * i]; stereo[4 * i + 1] = nearChunk[2 * i + 1]
                    stereo[4 * i + 2] = farChunk[2 * i]; stereo[4 * i + 3] = farChunk[2 * i + 1]
                }
                turns.accept(shorts(stereo), FRAMES * 2)
                val input = if (channels == StereoBitRate.STEREO) stereo else mono.also { PcmDownmix.stereoToMono(stereo, stereo.size, it) }
                encoded.clear()
                val n = Opus.INSTANCE.opus_encode(opus, ShortBuffer.wrap(shorts(input)), FRAMES, encoded, 4000)
                check(n > 0) { "opus_encode failed: $n" }
                packet(out, pts, ByteArray(n).also { encoded.get(it) })
                pts += 20_000
                slot += CHUNK_NANOS
            }
            Opus.INSTANCE.opus_encoder_destroy(opus)
            capturedTurns = SpeakerTurnCodec.encode(turns.finish())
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

    /** One capture source of the phone: 20 ms chunks of 16-bit mono PCM stamped with their content time. */
    private class Source(private val samples: ShortArray) {
        private var at = 0
        val started = samples.isNotEmpty()

        val headNanos: Long? get() = if (at + FRAMES <= samples.size) at / FRAMES * CHUNK_NANOS else null

        /** The chunk for [slot] as the pairer decides: this source's next one, or silence. */
        fun take(pairer: SlotPairer, slot: Long): ByteArray {
            while (true) {
                when (pairer.classify(slot, headNanos)) {
                    SlotPairer.Take.SILENCE -> return ByteArray(CHUNK_BYTES)
                    SlotPairer.Take.DISCARD -> at += FRAMES
                    SlotPairer.Take.TAKE -> {
                        val chunk = ByteBuffer.allocate(CHUNK_BYTES).order(ByteOrder.LITTLE_ENDIAN)
                        chunk.asShortBuffer().put(samples, at, FRAMES)
                        at += FRAMES
                        return chunk.array()
                    }
                }
            }
        }
    }

    private fun shorts(bytes: ByteArray) =
        ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

    private fun channelOf(pcm: Wav.Pcm, channel: Int) =
        ShortArray(pcm.samples.size / pcm.channels) { pcm.samples[it * pcm.channels + channel] }

    /** What a vendor AudioRecord derivative throws when it dies inside startRecording. */
    private fun vendorStartCrash() = NullPointerException("vendor audio HAL handle is null").apply {
        stackTrace = arrayOf(
            StackTraceElement("com.vendor.media.VendorAudioRecord", "startRecordingInternal", null, -1),
            StackTraceElement("android.media.AudioRecord", "startRecording", null, -1),
        )
    }

    /** The phone's Opus encoder as MediaCodec shows it; it refuses two channels unless [stereoEncoder]. */
    private fun registerPhoneEncoder() = ShadowMediaCodec.addEncoder(
        ScrcpyAudioCodec.OPUS.mimeType,
        ShadowMediaCodec.CodecConfig(CHUNK_BYTES * 2, 4000, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) = Unit
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                require(stereoEncoder || format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1) { "the encoder takes mono only" }
            }
        }),
    )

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
        putInt(RATE)
        putShort(0)
        put(0)
    }.array()

    companion object {
        private const val RATE = 48_000
        private const val FRAMES = 960
        private const val CHUNK_BYTES = FRAMES * 2
        private const val CHUNK_NANOS = 20_000_000L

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
    }
}
