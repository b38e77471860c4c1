/*
 * Builds test recordings from lists of parts, each a stretch of a sine tone or of silence. wav
 * writes 16-bit little-endian PCM with a standard 44-byte header, at any rate and channel count.
 * ogg renders the same parts as a 48 kHz mono WAV, reads its samples back, and encodes them into
 * Opus packets in an Ogg stream. installStandInModel selects a model and puts a file of that
 * model's exact size where ModelRepository looks for it.
 */
package com.cyremex.callvault.transcription

import android.content.Context
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.integrations.scrcpy.OggOpusWriter
import com.cyremex.callvault.stubs.StandInCaptureServer
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.transcription.model.TranscriptionModel
import tomp2p.opuswrapper.Opus
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.nio.ShortBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Spoken-like test audio: 16-bit PCM WAV files of tones ("words") and silences. */
object TestAudio {

    /** One stretch of the file: [ms] long, a tone of [hz] (0 = silence). */
    data class Part(val ms: Int, val hz: Int)

    fun wav(file: File, rate: Int, channels: Int, parts: List<Part>): File {
        /**
         * Each part gives ms × rate / 1000 frames, rounded down, so 500 ms at 16 kHz is 8,000
         * frames.
         */
        val frames = parts.sumOf { it.ms * rate / 1000 }
        val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (part in parts) {
            repeat(part.ms * rate / 1000) { i ->
                val v = if (part.hz == 0) 0 else (sin(2 * PI * part.hz * i / rate) * 12_000).toInt()
                // Every channel gets the same sample, so a stereo file carries the signal twice,
                // interleaved.
                repeat(channels) { data.putShort(v.toShort()) }
            }
        }
        /**
         * The RIFF size is 36 plus the data size. The fmt fields follow in order: PCM format 1,
         * channels, rate, byte rate (rate × channels × 2), block align (channels × 2) and 16 bits
         * per sample.
         */
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(data.capacity())
        file.writeBytes(header.array() + data.array())
        return file
    }

    /** The same parts as 48 kHz mono Opus in Ogg, encoded by libopus in 20 ms packets. */
    fun ogg(file: File, parts: List<Part>): File {
        // The temporary WAV is deleted when the JVM exits; only its samples are used.
        val pcm = StandInCaptureServer.Wav.read(wav(File.createTempFile("ogg", ".wav"), 48_000, 1, parts).also { it.deleteOnExit() }).samples
        StandInCaptureServer.loadOpus()
        // VOIP application mode at 48 kHz mono; the error-code buffer is never read.
        val encoder = Opus.INSTANCE.opus_encoder_create(48_000, 1, Opus.OPUS_APPLICATION_VOIP, IntBuffer.allocate(1))
        // The 19-byte OpusHead holds, in order: the magic, version 1, one channel, the pre-skip
        // field, the input rate, a zero output gain and mapping family 0.
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put("OpusHead".toByteArray())
            .put(1).put(1).putShort(312).putInt(48_000).putShort(0).put(0).array()
        OggOpusWriter(file.outputStream()).use { ogg ->
            ogg.writeHead(head)
            val packet = ByteBuffer.allocateDirect(4000)
            // Steps through 960-sample frames, 20 ms at 48 kHz. Any tail shorter than 960 samples
            // is not encoded.
            for (at in 0..pcm.size - 960 step 960) {
                packet.clear()
                // opus_encode returns the packet length in bytes, and that many bytes are copied
                // out of the direct buffer.
                val n = Opus.INSTANCE.opus_encode(encoder, ShortBuffer.wrap(pcm, at, 960).slice(), 960, packet, 4000)
                ogg.writePacket(ByteArray(n).also { packet.get(it) })
            }
        }
        Opus.INSTANCE.opus_encoder_destroy(encoder)
        return file
    }
}

/** An installed model for the whispercv stand-in, which only opens it: a sparse file of the pinned size. */
fun installStandInModel(context: Context) {
    // Stores the model's id as the selected model, then extends a file at the model's path to its
    // exact size without writing any content.
    val model = TranscriptionModel.SMALL_Q5_1
    AppPreferences(context).transcriptionModelId = model.id
    RandomAccessFile(ModelRepository.fileFor(ModelRepository.modelsDir(context), model), "rw").use { it.setLength(model.sizeBytes) }
}
