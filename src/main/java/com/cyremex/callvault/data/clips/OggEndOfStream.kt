package com.cyremex.callvault.data.clips

import java.io.File
import java.io.RandomAccessFile

/**
 * Works on the file's last 70 KiB only, so cost does not grow with recording length.
 */
object OggEndOfStream {
    // An Ogg page is at most 27 + 255 + 255 * 255 bytes, so the last page fits in this tail.
    private const val TAIL_BYTES = 70L * 1024

    /**
     * Every Ogg page begins with this four-byte capture pattern.
     */
    private val CAPTURE = byteArrayOf('O'.code.toByte(), 'g'.code.toByte(), 'g'.code.toByte(), 'S'.code.toByte())
    private const val HEADER_BYTES = 27
    private const val SEGMENT_COUNT = 26
    private const val CRC_OFFSET = 22
    private const val HEADER_TYPE = 5

    // header_type bit 0x04 is EOS - end of stream
    private const val EOS_FLAG = 0x04

    /**
     * Marks the last Ogg page of [file] as end of stream.
     * Returns whether an EOS page was actually written.
     */
    fun mark(file: File): Boolean {
        RandomAccessFile(file, "rw").use { raf ->
            val length = raf.length()
            val start = (length - TAIL_BYTES).coerceAtLeast(0)
            // At most TAIL_BYTES, so the cast to Int cannot overflow.
            val tail = ByteArray((length - start).toInt())
            raf.seek(start)
            raf.readFully(tail)
            // When no page ends exactly at end of file, nothing is written and the file stays
            // untouched.
            val match = markLastPage(tail) ?: return false
            raf.seek(start + match.first)
            raf.write(match.second)
            return true
        }
    }

    /**
     * Re-stamp the final page of the file's tail as EOS, rewriting its CRC.
     * Returns the page's offset within [bytes] and the fixed page, or null when
     * no single page ends the buffer exactly.
     */
    fun markLastPage(bytes: ByteArray): Pair<Int, ByteArray>? {
        var idx = lastIndexOf(bytes, CAPTURE)
        while (idx >= 0) {
            val size = pageSize(bytes, idx)
            // Only the trailing page may be marked; a page merely starting near the end
            // could still be followed by another, and marking it would orphan the pages
            // after it.
            if (size != null && idx + size == bytes.size) {
                val page = bytes.copyOfRange(idx, idx + size)
                page[HEADER_TYPE] = (page[HEADER_TYPE].toInt() or EOS_FLAG).toByte()
                // The Ogg checksum is computed over the page with its own CRC field zeroed.
                for (i in 0 until 4) page[CRC_OFFSET + i] = 0
                val crc = crc(page)
                // Stored little-endian, low byte first.
                for (i in 0 until 4) page[CRC_OFFSET + i] = (crc ushr (8 * i)).toByte()
                return idx to page
            }
            // A false "OggS" match inside page data won't end the buffer, so the search resumes
            // before it.
            idx = lastIndexOf(bytes, CAPTURE, idx)
        }
        return null
    }

    /** The Ogg CRC is CRC-32 with polynomial 0x04c11db7, no reflection, init 0. */
    fun crc(data: ByteArray): Int {
        var crc = 0
        for (b in data) {
            // Unreflected: each byte enters the top 8 bits.
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) {
                val topBit = crc and Int.MIN_VALUE
                crc = crc shl 1
                if (topBit != 0) crc = crc xor 0x04c11db7
            }
        }
        return crc
    }

    /** Full size of the page starting at [at], or null when it runs off the buffer. */
    private fun pageSize(bytes: ByteArray, at: Int): Int? {
        if (at + HEADER_BYTES > bytes.size) return null
        val segments = bytes[at + SEGMENT_COUNT].toInt() and 0xFF
        if (at + HEADER_BYTES + segments > bytes.size) return null
        var body = 0
        for (i in 0 until segments) body += bytes[at + HEADER_BYTES + i].toInt() and 0xFF
        // Two lacing values 255 and 10 give 27 + 2 + 265 = 294 bytes.
        return HEADER_BYTES + segments + body
    }

    private fun lastIndexOf(bytes: ByteArray, pattern: ByteArray, before: Int = bytes.size): Int {
        // Starting at before - 1 skips the current match; the clamp keeps the pattern inside the
        // buffer.
        outer@ for (i in minOf(before - 1, bytes.size - pattern.size) downTo 0) {
            for (j in pattern.indices) if (bytes[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
