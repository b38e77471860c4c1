package com.cyremex.callvault.data.health

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps what is known about captures: when calls ended with a capture (a ring of the latest
 * [RING_CAPACITY]), the last verified capture with the setup it was made under, the last
 * failure, and the calls of the call log that no capture accounts for.
 */
class SetupHealthStore(context: Context) {

    /** A capture that failed its check. */
    data class Failure(val atMillis: Long, val reason: FailureReason, val label: String?)

    /** Everything stored. */
    data class Report(
        /** Ends of captured calls, oldest first. */
        val observedCalls: List<Long> = emptyList(),
        /** When watching began; calls before it are never reported missing. */
        val windowStart: Long = 0L,
        val verifiedAt: Long? = null,
        val verifiedFingerprint: String? = null,
        val lastFailure: Failure? = null,
        val gaps: List<CallGap> = emptyList(),
        /** The newest call-log start already swept. */
        val watermark: Long = 0L,
    )

    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    @Synchronized
    fun read(): Report = prefs.getString(KEY, null)?.let { runCatching { decode(JSONObject(it)) }.getOrNull() } ?: Report()

    /** A call ended with a capture at [atMillis]. */
    @Synchronized
    fun observeCall(atMillis: Long) = update { r ->
        r.copy(
            observedCalls = (r.observedCalls + atMillis).takeLast(RING_CAPACITY),
            windowStart = r.windowStart.takeIf { it > 0 } ?: atMillis,
        )
    }

    @Synchronized
    fun recordVerified(atMillis: Long, fingerprint: String) = update { it.copy(verifiedAt = atMillis, verifiedFingerprint = fingerprint) }

    @Synchronized
    fun recordFailure(atMillis: Long, reason: FailureReason, label: String?) =
        update { it.copy(lastFailure = Failure(atMillis, reason, label)) }

    /**
     * Reads [entries] (call-log rows) for calls in an auto-recorded direction that no capture
     * accounts for, keeps them, and moves the watermark past them. The first sweep only starts
     * the watch at [now]. Returns the calls found missing this time.
     */
    @Synchronized
    fun sweep(
        entries: List<CallLogEntry>,
        autoRecordIncoming: Boolean,
        autoRecordOutgoing: Boolean,
        now: Long = System.currentTimeMillis(),
    ): List<CallGap> {
        var report = read()
        if (report.windowStart <= 0L) report = report.copy(windowStart = now)
        val result = CallGapDetector.sweep(
            entries = entries,
            observedCallEnds = report.observedCalls,
            autoRecordIncoming = autoRecordIncoming,
            autoRecordOutgoing = autoRecordOutgoing,
            watermark = report.watermark,
            ringCapacity = RING_CAPACITY,
            windowStart = report.windowStart,
        )
        write(report.copy(gaps = (report.gaps + result.gaps).takeLast(MAX_GAPS), watermark = result.newWatermark))
        return result.gaps
    }

    private inline fun update(change: (Report) -> Report) = write(change(read()))

    private fun write(report: Report) {
        prefs.edit().putString(KEY, encode(report).toString()).apply()
    }

    private fun encode(r: Report): JSONObject = JSONObject().apply {
        put("observed", JSONArray(r.observedCalls))
        put("windowStart", r.windowStart)
        putOpt("verifiedAt", r.verifiedAt)
        putOpt("verifiedFingerprint", r.verifiedFingerprint)
        r.lastFailure?.let {
            put("failure", JSONObject().put("at", it.atMillis).put("reason", it.reason.name).putOpt("label", it.label))
        }
        put("gaps", JSONArray(r.gaps.map { JSONObject().put("at", it.startedAt).putOpt("label", it.label) }))
        put("watermark", r.watermark)
    }

    private fun decode(o: JSONObject): Report {
        val observed = o.optJSONArray("observed")
        val gaps = o.optJSONArray("gaps")
        return Report(
            observedCalls = List(observed?.length() ?: 0) { observed!!.getLong(it) },
            windowStart = o.optLong("windowStart"),
            verifiedAt = if (o.has("verifiedAt")) o.getLong("verifiedAt") else null,
            verifiedFingerprint = o.optString("verifiedFingerprint").takeIf { o.has("verifiedFingerprint") },
            lastFailure = o.optJSONObject("failure")?.let {
                Failure(it.getLong("at"), FailureReason.valueOf(it.getString("reason")), it.optString("label").takeIf { _ -> it.has("label") })
            },
            gaps = List(gaps?.length() ?: 0) { i ->
                gaps!!.getJSONObject(i).let { CallGap(it.getLong("at"), it.optString("label").takeIf { _ -> it.has("label") }) }
            },
            watermark = o.optLong("watermark"),
        )
    }

    private companion object {
        const val FILE = "cv_setup_health"
        const val KEY = "report"
        const val RING_CAPACITY = 20
        const val MAX_GAPS = 10
    }
}
