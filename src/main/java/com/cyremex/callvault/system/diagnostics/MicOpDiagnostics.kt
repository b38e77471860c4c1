package com.cyremex.callvault.system.diagnostics

import android.content.Context
import android.media.AudioManager
import com.cyremex.callvault.integrations.adb.TransportTimeline
import com.cyremex.callvault.server.RecorderConnection

/**
 * Snapshot of audio-stack mic state: the audio mode, shell-held mic ops and
 * shell process lines, posted to TransportTimeline under a
 * "mic diag [label]:" prefix.
 *
 * A blank dump renders "unreadable", so a missing answer is never mistaken
 * for "nothing holding the mic".
 */
object MicOpDiagnostics {

    /**
     * Fire one snapshot on a daemon thread; never blocks the caller, never
     * throws.  [label] names the trigger.
     */
    fun snapshotAsync(context: Context, label: String) {
        // The application context keeps the background thread from holding a shorter-lived
        // context.
        val app = context.applicationContext
        Thread {
            // The outer catch stops a failure in the timeline event from escaping the thread
            // uncaught.
            runCatching {
                val svc = RecorderConnection.service
                // Each dump is caught separately so one failure keeps the other and the audio
                // mode; a null service gives null dumps, rendered "unreadable".
                val appops = runCatching { svc?.diagnosticDump("appops_mic", null) }.getOrNull()
                val uids = runCatching { svc?.diagnosticDump("processes_times", null) }.getOrNull()
                val audioMode = runCatching {
                    app.getSystemService(AudioManager::class.java)?.mode
                }.getOrNull()
                TransportTimeline.event(
                    app, format(label, audioMode, appops, uids),
                )
            }
        }.apply {
            isDaemon = true
            name = "cv-mic-diag"
            // Daemon status means this thread never holds up process exit.
            priority = Thread.MIN_PRIORITY  // best effort, off the call path
        }.start()
    }

    /** Summarize shell-held mic ops currently running per the appops dump.
     *  Blank input renders "unreadable", NOT "none running". */
    fun shellOpsSummary(appopsDump: String?): String {
        if (appopsDump.isNullOrBlank()) return "unreadable"
        // Non-shell holders are dropped, so "none running" only means no shell-held mic op.
        val held = MicOpReport.heldMicOps(appopsDump).filter { it.isShell }
        return if (held.isEmpty()) "none running"
        else held.joinToString(", ") { "${it.op} running since ${it.startedAt}" }
    }

    /** Pull the lines starting with "shell " out of the dump, whitespace-
     *  normalized and bounded. */
    fun shellProcessLines(psDump: String?): String {
        if (psDump.isNullOrBlank()) return "unreadable"
        // Collapsing whitespace makes the "shell " prefix test independent of column padding.
        val lines = psDump.lineSequence()
            .map { it.trim().replace(Regex("\\s+"), " ") }
            .filter { it.startsWith("shell ") }
            .toList()
        if (lines.isEmpty()) return "none"
        val shown = lines.take(MAX_PROCESS_LINES)
        // With 35 shell lines, 30 are shown followed by " | … 5 more".
        return shown.joinToString(" | ") +
            if (lines.size > shown.size) " | … ${lines.size - shown.size} more" else ""
    }

    /** Pull recorder-looking process rows (callvault, app_process, setsid),
     *  whitespace-normalized and bounded; blank → "process list unreadable"
     *  so a missing dump can never masquerade as "no processes". */
    fun recorderProcessLines(psDump: String?): String {
        if (psDump.isNullOrBlank()) return "process list unreadable"
        val lines = psDump.lineSequence()
            .map { it.trim().replace(Regex("\\s+"), " ") }
            .filter { it.contains("callvault") || it.contains("app_process") ||
                it.contains("setsid") }
            .toList()
        if (lines.isEmpty()) return "no recorder-looking process"
        // Beyond 30 rows the rest are dropped without a count.
        return lines.take(MAX_PROCESS_LINES).joinToString(" | ")
    }

    private const val MAX_PROCESS_LINES = 30

    fun format(label: String, audioMode: Int?, appopsDump: String?, psDump: String?): String {
        // A missing audio mode prints as "?".
        val mode = audioMode ?: "?"
        val shell = shellOpsSummary(appopsDump)
        val shellProcs = shellProcessLines(psDump)
        return "mic diag [$label]: audioMode=$mode shellMicOps=$shell " +
            "shellProcesses=$shellProcs"
    }
}
