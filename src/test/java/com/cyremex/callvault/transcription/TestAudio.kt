package com.cyremex.callvault.transcription

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Spoken-like test audio: 16-bit PCM WAV files of tones ("words") and silences. */
object TestAudio {

    /** One stretch of the file: [ms] long, a tone of [hz] (0 = silence). */
    data class Part(val ms: Int, val hz: Int)

    fun wav(file: File, rate: Int, channels: Int, parts: List<Part>): File {
        val frames = parts.sumOf { it.ms * rate / 1000 }
        val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (part in parts) {
            repeat(part.ms * rate / 1000) { i ->
                val v = if (part.hz == 0) 0 else (sin(2 * PI * part.hz * i / rate) * 12_000).toInt()
                repeat(channels) { data.putShort(v.toShort()) }
            }
        }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(data.capacity())
        file.writeBytes(header.array() + data.array())
        return file
    }
}
