package com.cyremex.callvault.transcription.cloud

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts [body] to [url] on a plain `HttpURLConnection`.
 *
 * The body is written in full before the reply is read; the whole request is in memory by the time
 * it goes out, so there is nothing to stream.
 */
internal class UrlConnectionPoster(
    private val connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = READ_TIMEOUT_MS,
) : HttpPoster {

    override fun post(url: String, headers: Map<String, String>, body: ByteArray): HttpReply {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Redirects are not followed, so a 3xx comes back as its bare code with an empty
            // reply.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.useCaches = false
            // Content-Length comes from body.size, and exactly that many bytes must be written.
            connection.setFixedLengthStreamingMode(body.size)
            for ((name, value) in headers) connection.setRequestProperty(name, value)

            connection.outputStream.use { it.write(body) }

            val code = connection.responseCode
            // Only 2xx bodies are read; any other status yields an empty reply, with the code as
            // the only detail.
            val reply = if (code in 200..299) connection.inputStream.use { String(readCapped(it), Charsets.UTF_8) } else ""
            return HttpReply(code, reply)
        } finally {
            // Runs even when the write or read throws, so the connection is released on every
            // path.
            connection.disconnect()
        }
    }

    /** Reads the whole stream but never buffers more than [MAX_REPLY_BYTES]. */
    private fun readCapped(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(BUFFER_BYTES)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // The check comes before the write, so at most 5,242,880 bytes are ever held.
            if (out.size() + read > MAX_REPLY_BYTES) throw IOException("Reply larger than $MAX_REPLY_BYTES bytes")
            out.write(chunk, 0, read)
        }
        return out.toByteArray()
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 20_000
        const val READ_TIMEOUT_MS = 120_000
        const val MAX_REPLY_BYTES = 5 * 1024 * 1024
        const val BUFFER_BYTES = 16 * 1024
    }
}
