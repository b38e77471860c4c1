package com.cyremex.callvault.data.merge

import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile

/** PCM WAV read as its format chunk and the place of its sample data. */
internal object Wav {

    class Info(val fmt: ByteArray, val dataOffset: Long, val dataSize: Long) {
        val sampleRate: Int get() = le32(fmt, 4)
        val blockAlign: Int get() = le16(fmt, 12).coerceAtLeast(1)
        val frames: Long get() = dataSize / blockAlign
    }

    fun isWav(bytes: ByteArray): Boolean =
        bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE"

    fun read(file: File): Info = RandomAccessFile(file, "r").use { raf ->
        val header = ByteArray(12).also { raf.readFully(it) }
        require(isWav(header)) { "Not a WAV file" }
        var fmt: ByteArray? = null
        while (raf.filePointer + 8 <= raf.length()) {
            val chunk = ByteArray(8).also { raf.readFully(it) }
            val id = String(chunk, 0, 4, Charsets.US_ASCII)
            val size = le32(chunk, 4).toLong() and 0xFFFFFFFFL
            when (id) {
                "fmt " -> fmt = ByteArray(size.toInt()).also { raf.readFully(it) }
                "data" -> {
                    val f = fmt ?: error("WAV data before its format")
                    return Info(f, raf.filePointer, minOf(size, raf.length() - raf.filePointer))
                }
                else -> raf.seek(raf.filePointer + size)
            }
            // Chunks are padded to an even size.
            if (size % 2 == 1L) raf.seek(raf.filePointer + 1)
        }
        error("WAV without data")
    }

    /** Writes a WAV header for [dataSize] bytes of sample data in [fmt]. */
    fun writeHeader(out: OutputStream, fmt: ByteArray, dataSize: Long) {
        val riffSize = 4 + (8 + fmt.size + fmt.size % 2) + 8 + dataSize
        out.write("RIFF".toByteArray(Charsets.US_ASCII))
        out.write(le32bytes(riffSize.toInt()))
        out.write("WAVE".toByteArray(Charsets.US_ASCII))
        out.write("fmt ".toByteArray(Charsets.US_ASCII))
        out.write(le32bytes(fmt.size))
        out.write(fmt)
        if (fmt.size % 2 == 1) out.write(0)
        out.write("data".toByteArray(Charsets.US_ASCII))
        out.write(le32bytes(dataSize.toInt()))
    }

    /** Copies [length] bytes of [file] from [offset] to [out]. */
    fun copyRange(file: File, offset: Long, length: Long, out: OutputStream) {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            val buffer = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = raf.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (n < 0) break
                out.write(buffer, 0, n)
                left -= n
            }
        }
    }

    private fun le16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    private fun le32(b: ByteArray, at: Int): Int = le16(b, at) or (le16(b, at + 2) shl 16)

    private fun le32bytes(v: Int): ByteArray = ByteArray(4) { ((v ushr (8 * it)) and 0xFF).toByte() }
}
