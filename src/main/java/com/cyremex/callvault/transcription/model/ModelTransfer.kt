package com.cyremex.callvault.transcription.model

import com.cyremex.callvault.summary.SummaryModel
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Side-loading a model from a file the user picked (copy in, hash and
 * size carried alongside) — the pure pieces, without Android, so the
 * hashing and size rules test as plain functions.
 */
object ModelTransfer {

    /** The bytes copied in, and the digest of exactly those bytes. */
    data class CopyResult(val bytes: Long, val sha256: String)

    /**
     * Copies [input] to [output], digesting as it goes — one pass gives
     * both the file and its hash. [expectedSize] is where the progress
     * percent comes from, and a hard bound: a source that turns out
     * longer than that throws [LongerThanExpectedException] before the
     * extra bytes reach the digest or the output.
     */
    fun copyAndHash(
        input: InputStream,
        output: OutputStream,
        expectedSize: Long,
        onProgress: (Int) -> Unit,
        /** Checked before every read; a stop throws [CancellationException]. */
        isStopped: () -> Boolean = { false },
    ): CopyResult {
        // The digest sees exactly the bytes written to output, so the returned hash describes the
        // copied file.
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(BUFFER_BYTES)
        var copied = 0L
        // Starts at -1 so the first chunk always reports, even at 0%.
        var lastPercent = -1
        while (true) {
            // The stop is checked between reads only, so a read that blocks delays it.
            if (isStopped()) throw CancellationException("import stopped")
            val n = input.read(buf)
            if (n < 0) break
            copied += n
            // This check comes before update and write, so an overlong chunk never reaches either.
            // A source of exactly expectedSize passes. A shorter source is not refused here; the
            // returned bytes show it.
            if (copied > expectedSize) throw LongerThanExpectedException(expectedSize)
            digest.update(buf, 0, n)
            output.write(buf, 0, n)
            // Example: 50 of 200 bytes gives 25. A zero expectedSize avoids a division by zero.
            val percent = if (expectedSize > 0) ((copied * PERCENT) / expectedSize).toInt() else 0
            // Reports only on a change, so there are at most about 101 calls however many 64 KiB
            // reads the copy takes.
            if (percent != lastPercent) {
                lastPercent = percent
                onProgress(percent)
            }
        }
        return CopyResult(copied, digest.toHex())
    }

    /** "That file is actually a different model" vs "not a model we know". */
    sealed interface ImportCheck {

        /** A known model, different from the target — refused, but named. */
        data class OtherModel(val model: DownloadableModel) : ImportCheck

        /** Not a catalogued model at all. */
        data object WrongFile : ImportCheck

        /** The size is the target's own, or unknown — go on to the digest stage. */
        data object SizeMatches : ImportCheck
    }

    /**
     * Identifies a picked file by its size, before a single byte is
     * copied. A negative [pickedSize] (size unknown) or the target's own
     * size passes on to the digest stage. Any other size names another
     * catalogued model of exactly that size, or else a wrong file.
     */
    fun checkSize(
        pickedSize: Long,
        target: DownloadableModel,
        catalogue: List<DownloadableModel>,
    ): ImportCheck {
        // Only an unknown size or the target's own size defers to the digest.
        if (pickedSize < 0 || pickedSize == target.sizeBytes) return ImportCheck.SizeMatches
        // The first match in catalogue order wins if several other models share pickedSize.
        val other = catalogue.firstOrNull {
            it.id != target.id && it.sizeBytes == pickedSize
        }
        return if (other != null) ImportCheck.OtherModel(other) else ImportCheck.WrongFile
    }

    private const val BUFFER_BYTES = 64 * 1024
    private const val PERCENT = 100L

    /** The whole catalogue a pick may be identified against — transcription and summary alike. */
    fun catalogue(): List<DownloadableModel> = TranscriptionModel.entries + SummaryModel.entries

    /** Hashes a stream without copying its bytes anywhere. */
    fun hashOnly(
        input: InputStream,
        isStopped: () -> Boolean = { false },
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(BUFFER_BYTES)
        while (true) {
            if (isStopped()) throw CancellationException("hash stopped")
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
        return digest.toHex()
    }

    /**
     * Two lowercase hex digits per byte gives 64 characters, the same form as the pinned sha256
     * values.
     */
    private fun MessageDigest.toHex(): String =
        digest().joinToString("") { "%02x".format(it) }

    /**
     * It is an IOException, so callers that handle I/O failures catch it too.
     */
    class LongerThanExpectedException(expectedSize: Long) : IOException(
        "longer than the expected $expectedSize bytes",
    )
}
