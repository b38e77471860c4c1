package com.cyremex.callvault.transcription.cloud

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * A hand-written `multipart/form-data` body: text fields followed by one binary file part.
 */
class MultipartForm(val boundary: String = "CallVault-" + UUID.randomUUID()) {

    /**
     * The default boundary passes, since a UUID string holds only hex digits and dashes.
     */
    init {
        // A boundary that occurs anywhere in the body corrupts it, so one with characters other than
        // letters, digits, '-' and '_' is rejected outright rather than trusted.
        require(boundary.isNotEmpty() && boundary.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            "Bad multipart boundary"
        }
    }

    val contentType: String = "multipart/form-data; boundary=$boundary"

    /**
     * @param fields the text fields, written in the given order before the file part.
     */
    fun build(
        fields: List<Pair<String, String>>,
        fileField: String,
        fileName: String,
        fileContentType: String,
        fileBytes: ByteArray,
    ): ByteArray {
        // The capacity is only a starting size; the stream grows if the headers need more.
        val out = ByteArrayOutputStream(fileBytes.size + OVERHEAD_BYTES)

        // Each field is checked before any of its bytes are written.
        for ((name, value) in fields) {
            requireSafe(name)
            requireSafe(value)
            out.write("--$boundary$CRLF".utf8())
            out.write("""Content-Disposition: form-data; name="$name"$CRLF$CRLF""".utf8())
            out.write(value.utf8())
            out.write(CRLF.utf8())
        }

        // Only the text that lands in headers is checked; the file bytes are written as they are.
        requireSafe(fileField)
        requireSafe(fileName)
        requireSafe(fileContentType)
        out.write("--$boundary$CRLF".utf8())
        out.write("""Content-Disposition: form-data; name="$fileField"; filename="$fileName"$CRLF""".utf8())
        out.write("Content-Type: $fileContentType$CRLF$CRLF".utf8())
        out.write(fileBytes)
        // The CRLF after the file bytes belongs to the delimiter, not to the file.
        out.write(CRLF.utf8())

        // The closing delimiter, with its trailing "--", ends the body after the single file part.
        out.write("--$boundary--$CRLF".utf8())
        return out.toByteArray()
    }

    /**
     * Text has to land inside a quoted field name and a header value, so a quote or a line break in it
     * would end the field early and shift every byte that follows.
     */
    private fun requireSafe(value: String) {
        // The IllegalArgumentException thrown here is what the client catches and reports.
        require(value.none { it == '\r' || it == '\n' || it == '"' }) {
            "Multipart field holds a forbidden character"
        }
    }

    private fun String.utf8() = toByteArray(Charsets.UTF_8)

    private companion object {
        const val CRLF = "\r\n"

        /** Headroom for the boundaries and part headers. */
        const val OVERHEAD_BYTES = 1024
    }
}
