/*
 * STAND-IN, for tests and local runs only: a small OpenAI-compatible transcription server on this
 * machine's loopback, standing in for the hosted services (Groq, OpenRouter, a custom endpoint) that a
 * build machine cannot reach.
 *
 * It answers `POST <base>/audio/transcriptions` the way those services do: a multipart/form-data
 * upload with `Authorization: Bearer <key>`, the fields `model`, `response_format` and an optional
 * `language`, and the audio as the `file` part. A missing or wrong key gets 401, a missing model or
 * file 400, audio that is not a 16-bit PCM WAV 400 ("could not process file"). Otherwise it reads the
 * samples and answers verbose_json with one segment per stretch of sound it finds in them (20 ms
 * frames above a loudness floor, gaps under 300 ms bridged, blips under 100 ms dropped), timed
 * from the samples; each segment's text names the stretch and its loudness. Silence gives an empty
 * `segments` array.
 *
 * The app is pointed at it as the custom service: base URL [baseUrl] (`http://127.0.0.1:<port>/v1`).
 * From the command line (README): `mvn -q -o test-compile exec:exec@transcription-server
 * -Dserver.args="key=sk-local port=8085"`.
 */
package com.cyremex.callvault.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.Locale
import kotlin.math.log10
import kotlin.math.sqrt

class StandInTranscriptionServer(
    private val key: String,
    port: Int = 0,
) : Closeable {

    /** One upload the server read: its fields and the audio file's bytes. */
    class Upload(val fields: Map<String, String>, val fileName: String?, val audio: ByteArray)

    /** The uploads answered with segments, oldest first. */
    val uploads: MutableList<Upload> = Collections.synchronizedList(mutableListOf())

    /** Requests that reached the endpoint, whatever the answer. */
    @Volatile
    var requests: Int = 0
        private set

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val port: Int get() = server.address.port

    /** What the app takes as the custom service's base URL. */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (!exchange.requestURI.path.trimEnd('/').endsWith("/audio/transcriptions")) {
            return reply(exchange, 404, error("Unknown path ${exchange.requestURI.path}"))
        }
        if (exchange.requestMethod != "POST") return reply(exchange, 405, error("Use POST"))
        requests++
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (auth != "Bearer $key") return reply(exchange, 401, error("Invalid API Key", "invalid_api_key"))

        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
            ?: return reply(exchange, 400, error("Expected multipart/form-data"))
        val parts = multipart(exchange.requestBody.readBytes(), boundary)
        val fields = parts.filter { it.fileName == null }.associate { it.name to String(it.body, Charsets.UTF_8) }
        val file = parts.firstOrNull { it.name == "file" }
            ?: return reply(exchange, 400, error("No file was uploaded"))
        if (fields["model"].isNullOrBlank()) return reply(exchange, 400, error("model is required"))
        val wav = Wav.read(file.body)
            ?: return reply(exchange, 400, error("could not process file - is it a valid media file?"))

        uploads += Upload(fields, file.fileName, file.body)
        val stretches = soundStretches(wav)
        val segments = JSONArray()
        stretches.forEachIndexed { i, s ->
            segments.put(
                JSONObject()
                    .put("id", i)
                    .put("start", s.startS)
                    .put("end", s.endS)
                    .put("text", String.format(Locale.ROOT, "Sound %d, %.2f s, %.0f dBFS.", i + 1, s.endS - s.startS, s.dbfs)),
            )
        }
        val body = when (fields["response_format"]) {
            "verbose_json" -> JSONObject()
                .put("task", "transcribe")
                .put("language", fields["language"] ?: "english")
                .put("duration", wav.seconds)
                .put("text", (0 until segments.length()).joinToString(" ") { segments.getJSONObject(it).getString("text") })
                .put("segments", segments)
            // Plain json carries the text alone, as the hosted services answer it.
            else -> JSONObject().put("text", (0 until segments.length()).joinToString(" ") { segments.getJSONObject(it).getString("text") })
        }
        reply(exchange, 200, body)
    }

    private fun error(message: String, code: String? = null): JSONObject =
        JSONObject().put("error", JSONObject().put("message", message).put("type", "invalid_request_error").put("code", code ?: JSONObject.NULL))

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private class Part(val name: String, val fileName: String?, val body: ByteArray)

    /** The parts of a multipart/form-data body. */
    private fun multipart(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = ArrayList<Part>()
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            val headersStart = at + delimiter.size
            // "--" after the delimiter closes the body.
            if (headersStart + 1 < body.size && body[headersStart] == '-'.code.toByte() && body[headersStart + 1] == '-'.code.toByte()) break
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), headersStart)
            if (headersEnd < 0) break
            val next = indexOf(body, "\r\n".toByteArray() + delimiter, headersEnd)
            if (next < 0) break
            val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8)
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (name != null) parts += Part(name, fileName, body.copyOfRange(headersEnd + 4, next))
            at = next + 2
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    /** 16-bit PCM samples mixed down to mono, -1..1. */
    private class Wav(val rate: Int, val mono: FloatArray) {
        val seconds: Double get() = mono.size.toDouble() / rate

        companion object {
            fun read(bytes: ByteArray): Wav? {
                if (bytes.size < 12) return null
                val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                if (String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" || String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return null
                var channels = 0
                var rate = 0
                var bits = 0
                var at = 12
                while (at + 8 <= bytes.size) {
                    val id = String(bytes, at, 4, Charsets.US_ASCII)
                    val size = buf.getInt(at + 4)
                    val body = at + 8
                    if (size < 0) return null
                    when (id) {
                        "fmt " -> {
                            if (buf.getShort(body).toInt() != 1) return null
                            channels = buf.getShort(body + 2).toInt()
                            rate = buf.getInt(body + 4)
                            bits = buf.getShort(body + 14).toInt()
                        }
                        "data" -> {
                            if (channels < 1 || rate <= 0 || bits != 16) return null
                            val frames = minOf(size, bytes.size - body) / (2 * channels)
                            val mono = FloatArray(frames) { f ->
                                var sum = 0f
                                for (c in 0 until channels) sum += buf.getShort(body + (f * channels + c) * 2) / 32768f
                                sum / channels
                            }
                            return Wav(rate, mono)
                        }
                    }
                    at = body + size + (size and 1)
                }
                return null
            }
        }
    }

    private class Stretch(val startS: Double, val endS: Double, val dbfs: Double)

    /** Stretches of sound: 20 ms frames whose RMS is above the floor, short gaps bridged, blips dropped. */
    private fun soundStretches(wav: Wav): List<Stretch> {
        val frame = maxOf(1, wav.rate * FRAME_MS / 1000)
        val loud = BooleanArray((wav.mono.size + frame - 1) / frame)
        val energy = DoubleArray(loud.size)
        for (i in loud.indices) {
            var sum = 0.0
            val end = minOf(wav.mono.size, (i + 1) * frame)
            for (s in i * frame until end) sum += wav.mono[s] * wav.mono[s]
            energy[i] = sum
            loud[i] = sqrt(sum / (end - i * frame)) >= FLOOR_RMS
        }
        val stretches = ArrayList<Stretch>()
        var i = 0
        while (i < loud.size) {
            if (!loud[i]) { i++; continue }
            var end = i + 1
            while (true) {
                while (end < loud.size && loud[end]) end++
                val gap = (end until loud.size).firstOrNull { loud[it] } ?: break
                if ((gap - end) * FRAME_MS >= BRIDGE_MS) break
                end = gap
            }
            if ((end - i) * FRAME_MS >= MIN_MS) {
                val samples = minOf(wav.mono.size, end * frame) - i * frame
                val rms = sqrt((i until end).sumOf { energy[it] } / samples)
                stretches += Stretch(
                    startS = i * frame.toDouble() / wav.rate,
                    endS = minOf(wav.mono.size, end * frame).toDouble() / wav.rate,
                    dbfs = 20 * log10(rms),
                )
            }
            i = end
        }
        return stretches
    }

    private companion object {
        const val FRAME_MS = 20
        const val BRIDGE_MS = 300
        const val MIN_MS = 100
        /** About -40 dBFS. */
        const val FLOOR_RMS = 0.01
    }
}

/** Runs the stand-in until stopped: `key=<key>` (required), `port=<n>` (default: a free one). */
fun main(args: Array<String>) {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val key = options["key"]?.takeIf { it.isNotBlank() } ?: error("Usage: key=<key> [port=<n>]")
    val server = StandInTranscriptionServer(key, options["port"]?.toInt() ?: 0)
    println("Stand-in transcription server: custom service base URL ${server.baseUrl}, key $key")
    Thread.currentThread().join()
}
