package com.cyremex.callvault.services.recording

import android.app.Application
import android.media.AudioManager
import android.os.Looper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import com.cyremex.callvault.stubs.StandInCaptureServer
import com.sun.jna.ptr.PointerByReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import tomp2p.opuswrapper.Opus
import java.nio.IntBuffer
import java.nio.ShortBuffer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

/**
 * What the recording tests share: a recording folder behind the stand-in document provider, a
 * two-voice stereo WAV (voice A on the left for 1.3 s, a pause, then voice B on the right from
 * 1.7 s to 3 s) and the stand-in capture server streaming it ([stereoEncoder]: whether the phone's
 * encoder takes stereo; [farStartCrashes]: whether its downlink source dies as it starts).
 */
class RecordingRig(val app: Application, stereoEncoder: Boolean = true, farStartCrashes: Boolean = false) : AutoCloseable {
    val folder: File = Files.createTempDirectory("cv-recordings").toFile()
    val wav: File = File.createTempFile("two-voices", ".wav")
    val server: StandInCaptureServer

    init {
        FolderDocumentsProvider.register(folder)
        writeTwoVoices(wav)
        server = StandInCaptureServer(wav, stereoEncoder = stereoEncoder, farStartCrashes = farStartCrashes)
        server.register(app)
        AppPreferences(app).apply {
            recordingFolderUri = FolderDocumentsProvider.treeUri()
            recordingState = RecordingState.ACTIVE
        }
    }

    /** The recordings in the folder whose name ends with [suffix]. */
    fun recordings(suffix: String): List<File> = folder.listFiles().orEmpty().filter { it.name.endsWith(suffix) }

    /**
     * One app call: the audio mode goes to a call, the stand-in streams its whole file, the call
     * ends; then waits, the clock moving on, until [done]. The capture is disarmed after it.
     */
    fun appCall(done: () -> Boolean): Boolean {
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        try {
            assertTrue(VoipCaptureController.sync(app))
            assertTrue(server.fileSent.await(20, TimeUnit.SECONDS))
            audio.mode = AudioManager.MODE_NORMAL
            return waitFor(20) { ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); done() }
        } finally {
            VoipRecordingCoordinator.disarm(app)
        }
    }

    override fun close() {
        server.close()
        RecorderConnection.disconnect()
        folder.deleteRecursively()
        wav.delete()
    }

    companion object {
        private const val RATE = 48_000

        /**
         * With [echoMs], voice B is breathy (low-passed noise) and is heard again in the mic, at
         * 0.15 of its level, [echoMs] later.
         */
        fun writeTwoVoices(file: File, echoMs: Int = 0) {
            val frames = RATE * 3
            val pcm = ShortArray(frames * 2)
            val random = java.util.Random(7)
            var noise = 0.0
            val echo = echoMs * RATE / 1000
            for (i in 0 until frames) {
                // Voiced: a 180 Hz tone with a syllable-like 4 Hz swell.
                val swell = 0.6 + 0.4 * sin(2 * PI * 4 * i / RATE)
                noise = 0.7 * noise + 0.3 * random.nextGaussian()
                val wave = if (echoMs > 0 && i >= RATE * 17 / 10) 2 * noise else sin(2 * PI * 180 * i / RATE)
                val voice = (9000 * swell * wave).toInt().coerceIn(-32768, 32767).toShort()
                if (i < RATE * 13 / 10) pcm[2 * i] = voice else if (i >= RATE * 17 / 10) pcm[2 * i + 1] = voice
                if (echo > 0 && i + echo < frames && i >= RATE * 17 / 10) pcm[2 * (i + echo)] = (voice * 0.15).toInt().toShort()
            }
            StandInCaptureServer.Wav.write(file, 2, RATE, pcm)
        }

        /** Waits up to [seconds] for [condition], running the main looper meanwhile. */
        fun waitFor(seconds: Int = 10, condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return true
                Thread.sleep(50)
            }
            return condition()
        }

        /** The Ogg file's Opus packets decoded with libopus, stereo at 48 kHz. */
        fun decodeOggOpus(file: File): ShortArray {
            val bytes = file.readBytes()
            assertEquals("OggS", String(bytes, 0, 4))
            val packets = mutableListOf<ByteArray>()
            var at = 0
            var partial = ByteArray(0)
            while (at + 27 <= bytes.size) {
                val segments = bytes[at + 26].toInt() and 0xff
                var body = at + 27 + segments
                for (s in 0 until segments) {
                    val len = bytes[at + 27 + s].toInt() and 0xff
                    partial += bytes.copyOfRange(body, body + len)
                    body += len
                    if (len < 255) {
                        packets += partial
                        partial = ByteArray(0)
                    }
                }
                at = body
            }
            StandInCaptureServer.loadOpus()
            val error = IntBuffer.allocate(1)
            val decoder: PointerByReference = Opus.INSTANCE.opus_decoder_create(48_000, 2, error)
            val out = mutableListOf<Short>()
            val buffer = ShortBuffer.allocate(5760 * 2)
            for (p in packets.drop(2)) {
                buffer.clear()
                val n = Opus.INSTANCE.opus_decode(decoder, p, p.size, buffer, 5760, 0)
                for (i in 0 until n * 2) out += buffer.get(i)
            }
            return out.toShortArray()
        }
    }
}
