package com.cyremex.callvault.integrations.scrcpy

import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/**
 * Reads the capture server's audio stream, as scrcpy sends it with frame meta on: a 4-byte
 * big-endian codec id, then packets, each a 12-byte header (an 8-byte PTS in microseconds whose
 * top bit marks a config packet and next bit a key frame, then a 4-byte size) followed by the
 * encoded bytes.
 *
 * A codec id of 0 means the server could not capture ("disabled"), 1 that capture failed to
 * start ("error"); both throw from the constructor.
 */
class ScrcpyAudioStream(input: InputStream) : Closeable {
    private val data = DataInputStream(input.buffered())

    /** The codec the server encodes with. */
    val codec: ScrcpyAudioCodec

    init {
        val id = data.readInt()
        codec = when (id) {
            DISABLED -> throw IOException("The capture server could not capture audio")
            ERROR -> throw IOException("The capture server failed to start audio capture")
            else -> ScrcpyAudioCodec.fromCodecId(id)
                ?: throw IOException("Unknown audio codec id 0x${Integer.toHexString(id)}")
        }
    }

    /** One encoded packet; [isConfig] packets carry codec set-up, not audio. */
    class Packet(val ptsUs: Long, val isConfig: Boolean, val isKeyFrame: Boolean, val data: ByteArray)

    /** The next packet, or null at the end of the stream. */
    fun next(): Packet? {
        val pts = try {
            data.readLong()
        } catch (e: EOFException) {
            return null
        }
        val size = data.readInt()
        if (size < 0 || size > MAX_PACKET) throw IOException("Bad audio packet size $size")
        val bytes = ByteArray(size)
        data.readFully(bytes)
        return Packet(
            ptsUs = pts and PTS_MASK,
            isConfig = pts and FLAG_CONFIG != 0L,
            isKeyFrame = pts and FLAG_KEY_FRAME != 0L,
            data = bytes,
        )
    }

    override fun close() = data.close()

    companion object {
        const val DISABLED = 0
        const val ERROR = 1
        const val FLAG_CONFIG = 1L shl 63
        const val FLAG_KEY_FRAME = 1L shl 62
        const val PTS_MASK = FLAG_KEY_FRAME - 1
        private const val MAX_PACKET = 1 shl 20
    }
}
