package com.cyremex.callvault.integrations.scrcpy

import java.io.Closeable
import java.io.OutputStream

/**
 * Puts Opus packets into an Ogg file (RFC 7845): the `OpusHead` the server sends as its config
 * packet on the first page, an `OpusTags` page, then the audio, a page at a time, each page's
 * granule position counting 48 kHz samples.
 */
class OggOpusWriter(private val out: OutputStream, private val vendor: String = "CallVault") : Closeable {
    private val serial = (System.nanoTime() and 0x7fffffff).toInt()
    private var sequence = 0
    private var granule = 0L
    private var headWritten = false
    private val pending = mutableListOf<ByteArray>()
    private var pendingSamples = 0

    /** The samples (at 48 kHz) written so far, pre-skip included. */
    val samplesWritten: Long get() = granule + pendingSamples

    /** Writes the `OpusHead` ([head] as the server sent it) and the `OpusTags` pages. */
    fun writeHead(head: ByteArray) {
        check(!headWritten) { "OpusHead already written" }
        require(head.size >= 19 && String(head, 0, 8, Charsets.US_ASCII) == "OpusHead") { "Not an OpusHead" }
        writePage(listOf(head), granule = 0, flags = FLAG_BOS)
        val vendorBytes = vendor.toByteArray()
        val tags = ByteArray(8 + 4 + vendorBytes.size + 4)
        "OpusTags".toByteArray(Charsets.US_ASCII).copyInto(tags)
        putIntLe(tags, 8, vendorBytes.size)
        vendorBytes.copyInto(tags, 12)
        putIntLe(tags, 12 + vendorBytes.size, 0)
        writePage(listOf(tags), granule = 0, flags = 0)
        headWritten = true
    }

    /** Adds one audio packet; a page is written once it holds about a second of audio. */
    fun writePacket(packet: ByteArray) {
        check(headWritten) { "OpusHead not written yet" }
        if (packet.isEmpty()) return
        pending += packet
        pendingSamples += samplesOf(packet)
        if (pendingSamples >= PAGE_SAMPLES || pending.sumOf { it.size / 255 + 1 } >= MAX_SEGMENTS - 8) flush(last = false)
    }

    /** Writes what is pending and marks the end of the stream. */
    override fun close() {
        if (headWritten) flush(last = true)
        out.close()
    }

    private fun flush(last: Boolean) {
        if (pending.isEmpty() && !last) return
        granule += pendingSamples
        writePage(pending.toList(), granule, if (last) FLAG_EOS else 0)
        pending.clear()
        pendingSamples = 0
    }

    private fun writePage(packets: List<ByteArray>, granule: Long, flags: Int) {
        val lacing = ArrayList<Int>()
        for (p in packets) {
            var left = p.size
            while (left >= 255) {
                lacing += 255
                left -= 255
            }
            lacing += left
        }
        val bodySize = packets.sumOf { it.size }
        val page = ByteArray(27 + lacing.size + bodySize)
        "OggS".toByteArray(Charsets.US_ASCII).copyInto(page)
        page[4] = 0
        page[5] = flags.toByte()
        for (i in 0 until 8) page[6 + i] = (granule ushr (8 * i)).toByte()
        putIntLe(page, 14, serial)
        putIntLe(page, 18, sequence++)
        page[26] = lacing.size.toByte()
        lacing.forEachIndexed { i, v -> page[27 + i] = v.toByte() }
        var at = 27 + lacing.size
        for (p in packets) {
            p.copyInto(page, at)
            at += p.size
        }
        putIntLe(page, 22, crc(page))
        out.write(page)
    }

    companion object {
        private const val FLAG_BOS = 0x02
        private const val FLAG_EOS = 0x04
        private const val PAGE_SAMPLES = 48_000
        private const val MAX_SEGMENTS = 255

        private val CRC_TABLE = IntArray(256) { i ->
            var r = i shl 24
            repeat(8) { r = if (r and 0x80000000.toInt() != 0) (r shl 1) xor 0x04c11db7 else r shl 1 }
            r
        }

        /** The Ogg page checksum (polynomial 0x04c11db7, no reflection, zero start). */
        fun crc(page: ByteArray): Int {
            var c = 0
            for (b in page) c = (c shl 8) xor CRC_TABLE[((c ushr 24) xor (b.toInt() and 0xff)) and 0xff]
            return c
        }

        /** The samples at 48 kHz an Opus packet decodes to, from its TOC byte (RFC 6716, 3.1). */
        fun samplesOf(packet: ByteArray): Int {
            if (packet.isEmpty()) return 0
            val toc = packet[0].toInt() and 0xff
            val config = toc shr 3
            val frameSamples = when {
                config < 12 -> intArrayOf(480, 960, 1920, 2880)[config and 3]
                config < 16 -> if (config and 1 == 0) 480 else 960
                else -> intArrayOf(120, 240, 480, 960)[config and 3]
            }
            val frames = when (toc and 3) {
                0 -> 1
                1, 2 -> 2
                else -> if (packet.size > 1) packet[1].toInt() and 0x3f else 0
            }
            return frameSamples * frames
        }

        private fun putIntLe(a: ByteArray, at: Int, v: Int) {
            for (i in 0 until 4) a[at + i] = (v ushr (8 * i)).toByte()
        }
    }
}
