package com.cyremex.callvault.data.merge

import com.cyremex.callvault.data.clips.OggEndOfStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import kotlin.random.Random

/**
 * Ogg/Opus read and written packet by packet, so recordings can be joined and cut apart
 * without decoding them. One logical stream per file; times are in 48 kHz samples, as Opus
 * counts them.
 */
internal object OggOpus {

    const val RATE = 48_000

    /** One Opus stream: its two header packets and its audio packets. */
    class Stream(
        val head: ByteArray,
        val tags: ByteArray,
        val packets: List<ByteArray>,
        /** The granule position of the last page: pre-skip plus the samples to play. */
        val finalGranule: Long,
    ) {
        val channels: Int get() = head[9].toInt() and 0xFF
        val mappingFamily: Int get() = head[18].toInt() and 0xFF
        val preSkip: Int get() = (head[10].toInt() and 0xFF) or ((head[11].toInt() and 0xFF) shl 8)

        /** Samples the packets hold, priming included. */
        val codedSamples: Long by lazy { packets.sumOf { samplesOf(it).toLong() } }

        /** Samples trimmed from the end (the encoder's padding of the last packet). */
        val padding: Long get() = (codedSamples - (finalGranule - preSkip) - preSkip).coerceAtLeast(0L)
    }

    fun isOgg(bytes: ByteArray): Boolean =
        bytes.size >= 4 && bytes[0] == 'O'.code.toByte() && bytes[1] == 'g'.code.toByte() &&
            bytes[2] == 'g'.code.toByte() && bytes[3] == 'S'.code.toByte()

    /** Reads the first logical stream of [file]. Throws when it is no Ogg/Opus file. */
    fun read(file: File): Stream {
        val bytes = file.readBytes()
        val packets = mutableListOf<ByteArray>()
        val partial = ByteArrayOutputStream()
        var serial: Int? = null
        var granule = 0L
        var at = 0
        while (at + 27 <= bytes.size) {
            require(isOgg(bytes.copyOfRange(at, at + 4))) { "Not an Ogg page at byte $at" }
            val segments = bytes[at + 26].toInt() and 0xFF
            val pageSerial = le32(bytes, at + 14)
            var body = at + 27 + segments
            val pageStart = at
            var size = 0
            for (i in 0 until segments) size += bytes[at + 27 + i].toInt() and 0xFF
            require(body + size <= bytes.size) { "Truncated Ogg page at byte $at" }
            if (serial == null) serial = pageSerial
            if (pageSerial == serial) {
                val pageGranule = le64(bytes, at + 6)
                if (pageGranule >= 0) granule = pageGranule
                for (i in 0 until segments) {
                    val lace = bytes[pageStart + 27 + i].toInt() and 0xFF
                    partial.write(bytes, body, lace)
                    body += lace
                    if (lace < 255) {
                        packets += partial.toByteArray()
                        partial.reset()
                    }
                }
            }
            at = pageStart + 27 + segments + size
        }
        require(packets.size >= 2 && String(packets[0], 0, 8, Charsets.US_ASCII) == "OpusHead") { "Not an Opus stream" }
        return Stream(packets[0], packets[1], packets.drop(2), granule)
    }

    /**
     * Writes a stream of [head], [tags] and [packets] to [out]; [finalGranule] ends it (the
     * samples the player keeps, pre-skip included).
     */
    fun write(out: OutputStream, head: ByteArray, tags: ByteArray, packets: List<ByteArray>, finalGranule: Long) {
        val writer = PageWriter(out, Random.nextInt())
        writer.add(head, 0L)
        writer.flush(bos = true)
        writer.add(tags, 0L)
        writer.flush()
        var granule = 0L
        packets.forEachIndexed { i, p ->
            granule += samplesOf(p)
            writer.add(p, if (i == packets.lastIndex) finalGranule else granule)
            if (i != packets.lastIndex && writer.bodySize >= PAGE_TARGET) writer.flush()
        }
        writer.flush(eos = true)
    }

    /** [head] with its pre-skip set to [samples]. */
    fun withPreSkip(head: ByteArray, samples: Int): ByteArray = head.copyOf().also {
        it[10] = (samples and 0xFF).toByte()
        it[11] = ((samples shr 8) and 0xFF).toByte()
    }

    fun preSkipOf(head: ByteArray): Int = (head[10].toInt() and 0xFF) or ((head[11].toInt() and 0xFF) shl 8)

    /** The 48 kHz samples one Opus packet decodes to, read from its TOC byte. */
    fun samplesOf(packet: ByteArray): Int {
        if (packet.isEmpty()) return 0
        val toc = packet[0].toInt() and 0xFF
        val config = toc shr 3
        val frame = when {
            config < 12 -> intArrayOf(480, 960, 1920, 2880)[config % 4]
            config < 16 -> intArrayOf(480, 960)[config % 2]
            else -> intArrayOf(120, 240, 480, 960)[config % 4]
        }
        val frames = when (toc and 3) {
            0 -> 1
            1, 2 -> 2
            else -> if (packet.size > 1) packet[1].toInt() and 0x3F else 0
        }
        return frame * frames
    }

    /** Packets collected into pages of at most 255 segments. */
    private class PageWriter(private val out: OutputStream, private val serial: Int) {
        private val lacing = ByteArrayOutputStream()
        private val body = ByteArrayOutputStream()
        private var granule = -1L
        private var sequence = 0
        private var continued = false
        private var pageEndsPacket = false
        val bodySize: Int get() = body.size()

        fun add(packet: ByteArray, granuleAfter: Long) {
            if (lacing.size() == 255) flush()
            var left = packet.size
            var offset = 0
            while (true) {
                val lace = minOf(left, 255)
                lacing.write(lace)
                body.write(packet, offset, lace)
                offset += lace
                left -= lace
                if (lace < 255) break
                // The packet goes on in the next page.
                if (lacing.size() == 255) flush(continues = true)
            }
            granule = granuleAfter
            pageEndsPacket = true
        }

        fun flush(bos: Boolean = false, eos: Boolean = false, continues: Boolean = false) {
            if (lacing.size() == 0 && !eos) return
            val laces = lacing.toByteArray()
            val page = ByteArrayOutputStream()
            page.write("OggS".toByteArray(Charsets.US_ASCII))
            page.write(0)
            page.write((if (continued) 1 else 0) or (if (bos) 2 else 0) or (if (eos) 4 else 0))
            // A page on which no packet ends carries no granule position.
            val pageGranule = if (pageEndsPacket) granule else -1L
            for (i in 0 until 8) page.write((pageGranule ushr (8 * i)).toInt() and 0xFF)
            for (i in 0 until 4) page.write((serial ushr (8 * i)) and 0xFF)
            for (i in 0 until 4) page.write((sequence ushr (8 * i)) and 0xFF)
            page.write(ByteArray(4))
            page.write(laces.size)
            page.write(laces)
            page.write(body.toByteArray())
            val bytes = page.toByteArray()
            val crc = OggEndOfStream.crc(bytes)
            for (i in 0 until 4) bytes[22 + i] = (crc ushr (8 * i)).toByte()
            out.write(bytes)
            sequence++
            continued = continues
            pageEndsPacket = false
            lacing.reset()
            body.reset()
        }
    }

    private const val PAGE_TARGET = 4096

    private fun le32(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8) or
            ((b[at + 2].toInt() and 0xFF) shl 16) or ((b[at + 3].toInt() and 0xFF) shl 24)

    private fun le64(b: ByteArray, at: Int): Long =
        (le32(b, at).toLong() and 0xFFFFFFFFL) or (le32(b, at + 4).toLong() shl 32)
}
