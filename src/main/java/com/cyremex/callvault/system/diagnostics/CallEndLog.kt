package com.cyremex.callvault.system.diagnostics

import android.content.Context
import android.os.SystemClock
import com.cyremex.callvault.integrations.adb.UsbDebuggingEvents
import com.cyremex.callvault.utils.AppLogger

/**
 * Small end-of-call diagnostics helpers.  Names are reduced to their timestamp,
 * kind marker and extension before they are logged.
 */
object CallEndLog {
    const val TAG = "CV:CallEnd"

    /** List duration probes slower than this are reported. */
    const val SLOW_ROW_PROBE_MS = 2000L

    // Keep the local timestamp first, then only a recognized kind marker.
    // An arbitrary suffix directly after the timestamp is redacted too.
    private val STAMP = Regex(
        """\d{8}_\d{6}\.\d{3}(?:[+-]|%2[Bb])\d{4}""",
    )
    /**
     * The lookahead needs a following '_', '.', whitespace, '-' or "%20", so "_income" is not read
     * as "_in"; the separator itself is not kept.
     */
    private val MARKER = Regex(
        """^_(?:in|out|import(?:_transcribeonly)?|voip(?:-[^_\s.]+)?)(?=[_.\s-]|%20)""",
    )
    /**
     * Only a 1–5 character alphanumeric suffix at the very end counts; anything longer yields no
     * extension.
     */
    private val EXTENSION = Regex("""\.([A-Za-z0-9]{1,5})$""")
    private const val MAX_MESSAGE = 120

    /** Redact a local capture/catalog name without ever parsing a phone number. */
    fun safeName(name: String): String {
        val extension = EXTENSION.find(name)?.value.orEmpty()
        // Without a timestamp only "?" and the extension survive, so "notes.m4a" logs as "?.m4a"
        // and no other part of the name leaks.
        val stamp = STAMP.find(name) ?: return "?$extension"
        // Marker matching starts right after the timestamp, so a kind marker further along the
        // name is never kept.
        val afterStamp = name.substring(stamp.range.last + 1)
        val marker = MARKER.find(afterStamp)?.value.orEmpty()
        return stamp.value + marker + extension
    }

    /** Type + shortened single-line message, not a whole throwable object. */
    fun describe(failure: Throwable): String {
        // Truncation runs before newline replacement, so the 120-character cap applies to the raw
        // message; a null message leaves only the class name.
        val detail = failure.message
            ?.take(MAX_MESSAGE)
            ?.replace('\n', ' ')
            ?.let { ": $it" }
            .orEmpty()
        return failure.javaClass.simpleName + detail
    }

    fun catalogStart(name: String, sizeBytes: Long): String =
        "catalog write start: ${safeName(name)} size=$sizeBytes"

    fun catalogEnd(
        name: String,
        sizeBytes: Long,
        elapsedMs: Long,
        failure: Throwable?,
    ): String {
        if (failure == null) {
            return "catalog write done: ${safeName(name)} size=$sizeBytes " +
                "elapsed=${elapsedMs}ms"
        }
        return "catalog write FAILED: ${safeName(name)} size=$sizeBytes " +
            "elapsed=${elapsedMs}ms ${describe(failure)}"
    }

    fun probeStart(path: String, name: String): String =
        "end-of-call duration probe start ($path): ${safeName(name)}"

    fun probeEnd(
        path: String,
        name: String,
        elapsedMs: Long,
        durationMs: Long,
    ): String =
        "end-of-call duration probe end ($path): ${safeName(name)} " +
            "elapsed=${elapsedMs}ms result=${durationMs}ms"

    /** Capture-path summary line. */
    fun capturePath(path: String, mode: String, source: String, codec: String): String =
        "capture path: $path mode=$mode source=$source codec=$codec"

    /** Slow-list-row timing detail: local capture name, file bytes, both timings. */
    fun slowRowProbe(
        name: String,
        fileBytes: Long,
        elapsedMs: Long,
        durationMs: Long,
    ): String? {
        // Strictly greater: a probe of exactly 2000 ms returns null and is not reported.
        if (elapsedMs <= SLOW_ROW_PROBE_MS) return null
        return "slow list duration probe: " +
            "${safeName(name)} length=$fileBytes elapsed=${elapsedMs}ms " +
            "result=${durationMs}ms"
    }

    /** Names the capture path by precedence; no phone number/serial/account/path payload. */
    fun capturePathName(
        appCallMix: Boolean,
        handoff: Boolean,
        daemon: Boolean,
        expectsDirect: Boolean,
    ): String = when {
        // Order is precedence: app-call mix wins over handoff and daemon, and daemon without
        // expectsDirect falls back to the muxer name.
        appCallMix -> "app-call mix (daemon)"
        handoff -> "handoff (resilient)"
        daemon && expectsDirect -> "daemon direct AudioRecord"
        daemon -> "daemon scrcpy (muxer)"
        else -> "local scrcpy over ADB (muxer)"
    }

    /**
     * Best-effort transport event followed by the normal app log, both with the
     * redacted line.  Failures are swallowed.
     */
    fun record(context: Context, line: String) {
        // A throw anywhere is swallowed, and if the transport event throws, the app log line is
        // skipped too.
        runCatching {
            val safe = AppLogger.redactForReport(line)
            UsbDebuggingEvents.record(context, "call: $safe")
            AppLogger.i(TAG, safe)
        }
    }

    fun timedProbe(
        context: Context,
        path: String,
        name: String,
        block: () -> Long,
    ): Long {
        record(context, probeStart(path, name))
        // elapsedRealtime is monotonic, so wall-clock changes during the probe cannot skew
        // elapsed.
        val started = SystemClock.elapsedRealtime()
        val duration = block()
        // Elapsed covers only the block; if the block throws, no end line is recorded and the
        // exception reaches the caller.
        record(context, probeEnd(path, name, SystemClock.elapsedRealtime() - started, duration))
        return duration
    }
}
