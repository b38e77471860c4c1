package com.cyremex.callvault.transcription.cloud

import com.cyremex.callvault.transcription.TranscriptSegment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Pulls timed segments out of an OpenAI `verbose_json` transcription reply.
 *
 * The fields read:
 * ```json
 * { "text": "...", "segments": [ { "start": 0.0, "end": 1.2, "text": "Hello." } ] }
 * ```
 * `start`/`end` are fractional **seconds**; we store milliseconds.
 */
object VerboseJsonParser {

    private const val MS_PER_SECOND = 1_000.0

    /**
     * Parse segments, tolerating a reply that carries no `segments` array at all.
     *
     * That case yields an empty list with [Result.hasSegmentsField] false, alongside [Result.text].
     *
     * A body that is not JSON raises [JSONException].
     */
    fun read(body: String): Result {
        val root = JSONObject(body)
        val text = root.optString("text", "").trim()
        // A missing `segments` field, or one that is not an array, takes this path.
        val array = root.optJSONArray("segments") ?: return Result(emptyList(), hasSegmentsField = false, text = text)

        val segments = ArrayList<TranscriptSegment>()
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped rather than failing the whole reply.
            val item = array.optJSONObject(i) ?: continue
            val segment = item.optString("text", "").trim()
            if (segment.isEmpty()) continue
            // A segment with no timestamps cannot be placed on the call's timeline, so it is dropped
            // rather than given a fabricated offset.
            val start = item.optDouble("start", Double.NaN)
            val end = item.optDouble("end", Double.NaN)
            // A negative start is dropped; an end before the start is kept and clamped below.
            if (start.isNaN() || end.isNaN() || start < 0.0) continue
            // toLong truncates: 1.2345 s becomes 1234 ms.
            val startMs = (start * MS_PER_SECOND).toLong()
            // endMs is never below startMs: start 1.0 and end 0.5 give 1000 to 1000.
            segments.add(TranscriptSegment(startMs = startMs, endMs = maxOf(startMs, (end * MS_PER_SECOND).toLong()), text = segment))
        }
        return Result(segments, hasSegmentsField = true, text = text)
    }

    /**
     * Parse segments, turning a bad body into a [CloudError] instead of an unchecked crash.
     *
     * [service] is the provider's name, so a failure reads naturally.
     */
    fun segments(body: String, service: String): List<TranscriptSegment> {
        val result = try {
            read(body)
        } catch (e: JSONException) {
            // Only JSONException becomes REJECTED; other exceptions pass through unchanged.
            throw CloudError(CloudError.Kind.REJECTED, "$service sent an answer that is not JSON.")
        }
        // No usable segments is a failure, unless the reply had an empty `segments` array and no
        // `text` at all, which is a call with nothing said.
        if (result.segments.isNotEmpty()) return result.segments
        // If every entry was dropped by the filters above and `text` is empty, this returns an
        // empty list, the same as an empty array.
        if (!result.hasSegmentsField || result.text.isNotEmpty()) throw CloudError.noSegments(service)
        return emptyList()
    }

    /** The parsed segments, plus the top-level `text`. */
    data class Result(
        val segments: List<TranscriptSegment>,
        /** Whether the reply had a `segments` array at all. */
        val hasSegmentsField: Boolean,
        val text: String,
    )
}
