package com.cyremex.callvault.transcription.cloud

import com.cyremex.callvault.transcription.TranscriptSegment
import java.io.IOException

/**
 * Sends audio to a cloud transcription endpoint as a multipart upload and reads the segments back.
 * Everything that differs between services lives in the resolved [CloudEndpoint].
 *
 * `response_format=verbose_json` plus `timestamp_granularities[]=segment` asks for per-segment timings.
 *
 * The transport is [HttpPoster] rather than a concrete connection, so it can be swapped out.
 */
class CloudTranscriptionClient(private val http: HttpPoster = UrlConnectionPoster()) {

    /** What the connection test found. */
    enum class TestOutcome {
        /** The endpoint returned a segments field. */
        WORKS,
        /** The endpoint refused the key. */
        BAD_KEY,
        /** It answered, but without a segments field. */
        NO_TIMINGS,
        /** The endpoint could not be reached, or asked to retry later. */
        UNREACHABLE,
        /** Anything else. */
        REFUSED,
    }

    /**
     * The multipart fields this request sends, in a fixed order. The language goes along only when it
     * is a two-letter code.
     */
    internal fun fields(endpoint: CloudEndpoint, language: String?): List<Pair<String, String>> =
        buildList {
            add("model" to endpoint.model)
            add("response_format" to "verbose_json")
            add("timestamp_granularities[]" to "segment")
            add("temperature" to "0")

            // Anything not exactly two letters after trimming drops the language field instead of
            // failing the request.
            val hint = isoLanguage(language)
            if (hint != null) add("language" to hint)
        }

    /**
     * Send [wav] and read the answer back into segments that carry their start times.
     * [language] is only a hint and is sent only when it is a two-letter code.
     *
     * @throws CloudError whatever sort of failure it was, as a sentence the user can act on.
     */
    fun transcribe(endpoint: CloudEndpoint, apiKey: String, wav: ByteArray, language: String?): List<TranscriptSegment> =
        transcribe(endpoint, apiKey, wav, WAV, language)

    /** The same call for audio in whatever container [format] names. */
    internal fun transcribe(
        endpoint: CloudEndpoint,
        apiKey: String,
        audio: ByteArray,
        format: UploadFormat.Named,
        language: String?,
    ): List<TranscriptSegment> {
        val body = send(endpoint, apiKey, audio, format, language)
        return VerboseJsonParser.segments(body, endpoint.label)
    }

    /**
     * Uploads a short silent clip and checks that the answer carries a segments field. An answer
     * without one scores [TestOutcome.NO_TIMINGS] and is not a success.
     */
    fun test(endpoint: CloudEndpoint, apiKey: String): TestOutcome {
        // The probe sends no language hint, so only the key, the model and the response shape are
        // tested.
        val wav = WavEncoder.silence()
        val body = try {
            send(endpoint, apiKey, wav, WAV, null)
        } catch (e: CloudError) {
            // Only BAD_KEY and RETRY_LATER get outcomes of their own; every other kind of
            // CloudError scores REFUSED.
            return when (e.kind) {
                CloudError.Kind.BAD_KEY -> TestOutcome.BAD_KEY
                CloudError.Kind.RETRY_LATER -> TestOutcome.UNREACHABLE
                else -> TestOutcome.REFUSED
            }
        }

        // A 2xx body that cannot be parsed scores REFUSED, not NO_TIMINGS, because NO_TIMINGS is
        // kept for a readable answer without segments.
        val parsed = runCatching { VerboseJsonParser.read(body) }.getOrNull() ?: return TestOutcome.REFUSED
        return if (parsed.hasSegmentsField) TestOutcome.WORKS else TestOutcome.NO_TIMINGS
    }

    /**
     * The one place a request becomes bytes and a response becomes a verdict. Everything public funnels
     * through it, so the auth header, the multipart shape and the error taxonomy cannot drift apart.
     */
    private fun send(endpoint: CloudEndpoint, apiKey: String, audio: ByteArray, format: UploadFormat.Named, language: String?): String {
        // A blank key is reported as not set up, before the character check could call it a bad
        // key.
        if (apiKey.isBlank()) throw CloudError.notSetUp(endpoint.label)

        // A key with characters outside printable ASCII cannot be a real key, so say what is wrong with
        // it rather than sending it.
        if (!isPlausibleKey(apiKey.trim())) {
            throw CloudError(
                CloudError.Kind.BAD_KEY,
                "The ${endpoint.label} key has characters a key cannot contain. Paste it again.",
            )
        }

        // The Content-Type header and the body must carry the same boundary, so this one form
        // instance supplies both.
        val form = MultipartForm()
        val body = try {
            // The check rejects a quote, CR or LF in any field name or value, the model name
            // included.
            form.build(fields(endpoint, language), "file", format.fileName, format.contentType, audio)
        } catch (e: IllegalArgumentException) {
            // The model name is a typed field; a character the form cannot hold is reported to the user
            // rather than thrown.
            throw CloudError(CloudError.Kind.REJECTED, "The model name for ${endpoint.label} has a character it cannot contain.")
        }

        // The key is trimmed here as in the check above, so whitespace picked up when pasting
        // never reaches the header.
        val reply = try {
            http.post(
                url = endpoint.transcriptionsUrl,
                headers = mapOf(
                    "Authorization" to "Bearer ${apiKey.trim()}",
                    "Content-Type" to form.contentType,
                    // Ask for JSON explicitly.
                    "Accept" to "application/json",
                ),
                body = body,
            )
        } catch (e: IOException) {
            // Only transport failures arrive as IOException; a non-2xx status comes back as a
            // reply and is judged below.
            throw CloudError.network(endpoint.label, e)
        }

        // Any status outside 200..299 becomes a CloudError, and a 3xx is not treated as success.
        if (reply.status !in HTTP_OK_RANGE) {
            throw CloudError.forHttpStatus(reply.status, endpoint.label)
        }
        return reply.body
    }

    companion object {
        // Used when the caller hands over WAV bytes.
        private val WAV = UploadFormat.Named("chunk.wav", "audio/wav")

        // Any 2xx counts as a success here; the parser still has to find segments.
        private val HTTP_OK_RANGE = 200..299

        // Printable ASCII without the space: the characters a pasted key may hold.
        private val PRINTABLE_ASCII = '!'..'~'

        /**
         * The space falls below '!', so a key with a space inside it fails, as does an empty one.
         */
        fun isPlausibleKey(key: String) = key.isNotEmpty() && key.all { it in PRINTABLE_ASCII }

        // ISO 639-1 codes are two letters.
        private const val ISO_639_1_LENGTH = 2

        fun isoLanguage(language: String?): String? {
            // For example " EN " gives "en", while "eng", "en-US" and "e1" give null. isLetter
            // also accepts letters outside ASCII.
            val tag = language?.trim()?.lowercase()
            return if (tag != null && tag.length == ISO_639_1_LENGTH && tag.all { it.isLetter() }) tag else null
        }
    }
}
