package com.cyremex.callvault.ui.common

import android.content.Context
import android.os.Build
import com.cyremex.callvault.BuildConfig
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.integrations.adb.UsbDebuggingEvents
import com.cyremex.callvault.system.diagnostics.CallEndLog
import com.cyremex.callvault.system.diagnostics.LogcatHealth
import com.cyremex.callvault.system.diagnostics.UsbOffLogWindow
import com.cyremex.callvault.system.health.AppStopHistory
import com.cyremex.callvault.utils.AppLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the files that "Share report", "Save report" and the setup screens' report link hand
 * out:
 *
 *  - the bug report: app and device facts, then the setup journal and the app log;
 *  - the system report: what the phone knows about the app - recent exits and starts, how
 *    current the phone's log is and its debugging lines, the log around each moment USB
 *    debugging went off, the call-end lines, and the USB-debugging event trail (where the
 *    mic-op snapshots and call-end probes are written too).
 *
 * Every line passes through [AppLogger.redactForReport] before it is written, so phone
 * numbers, contact names and keys never reach the files. Both live in the files dir's `logs`
 * folder, which the FileProvider shares, and are rewritten on every build.
 */
object DebugReportBuilder {

    private const val TAG = "CV:DebugReport"
    private const val DIR = "logs"
    private const val BUG_REPORT = "callvault_report.txt"
    private const val SYSTEM_REPORT = "callvault_system_report.txt"

    /** Most lines of journal and log taken into the bug report (the log itself is capped at 2 MB). */
    private const val MAX_LOG_LINES = 50_000

    /** Most lines read from the phone's log. */
    private const val LOGCAT_LINES = "5000"

    /**
     * The bug report and the system report. Both are null when there is nothing to report
     * (neither log nor setup journal holds a line); the system report alone is null when it
     * could not be written.
     */
    suspend fun build(context: Context): Pair<File?, File?> = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        if (!AppLogger.hasAnyDiagnostics()) return@withContext null to null
        val dir = File(app.filesDir, DIR).apply { mkdirs() }
        val bugReport = File(dir, BUG_REPORT).apply { writeText(redacted(bugReport(app))) }
        val systemReport = runCatching {
            File(dir, SYSTEM_REPORT).apply { writeText(redacted(systemReport(app))) }
        }.onFailure {
            AppLogger.w(TAG, "The system report could not be written: ${it.javaClass.simpleName}")
        }.getOrNull()
        AppLogger.i(TAG, "Report built: ${bugReport.length()} + ${systemReport?.length() ?: 0} bytes")
        bugReport to systemReport
    }

    private fun bugReport(context: Context): String = buildString {
        appendLine("CallVault bug report")
        appendLine("Created: ${now()}")
        appendLine(
            "App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}), " +
                "build ${BuildConfig.CI_BUILD_NUMBER}, ${BuildConfig.BUILD_TYPE}",
        )
        appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")
        val prefs = AppPreferences(context)
        appendLine("Mode: ${prefs.privilegedMode}")
        appendLine("Debug logging: ${if (prefs.isLoggingEnabled) "on" else "off"}")
        appendLine()
        appendLine("--- Setup journal and app log ---")
        appendLine(AppLogger.readLogTail(MAX_LOG_LINES))
    }

    private fun systemReport(context: Context): String = buildString {
        appendLine("CallVault system report")
        appendLine("Created: ${now()}")
        appendLine()
        appendLine("--- Recent exits and starts ---")
        AppStopHistory.reportLines(context).forEach { appendLine(it) }
        appendLine()

        val logcat = run("logcat", "-d", "-v", "threadtime", "-t", LOGCAT_LINES)
        if (logcat == null) {
            appendLine("--- Is the phone's log current? ---")
            appendLine("The phone's log could not be read.")
        } else {
            append(LogcatHealth.render(logcat, run("logcat", "-g")))
            appendLine()
            appendLine("--- Debugging lines in the phone's log ---")
            LogcatHealth.debuggingLines(logcat).ifEmpty { listOf("none") }.forEach { appendLine(it) }
        }

        UsbDebuggingEvents.pending(context).forEach { at ->
            appendLine()
            appendLine("--- Around USB debugging off at ${stamp(at)} ---")
            val since = run("logcat", "-d", "-v", "threadtime", "-T", UsbOffLogWindow.startStamp(at))
            val lines = since?.let { UsbOffLogWindow.select(it.lineSequence(), at) }.orEmpty()
            if (since == null) appendLine("The phone's log could not be read.")
            else if (lines.isEmpty()) appendLine("No debugging lines around that moment.")
            lines.forEach { appendLine(it) }
            val names = UsbOffLogWindow.processNames(run("ps", "-A", "-o", "USER,PID,NAME"), UsbOffLogWindow.pidsOf(lines))
            names.forEach { (pid, name) -> appendLine("process $pid: $name") }
        }

        appendLine()
        appendLine("--- Call ends (app log) ---")
        AppLogger.readTail(MAX_LOG_LINES).lineSequence()
            .filter { it.contains("/${CallEndLog.TAG}: ") }
            .toList()
            .ifEmpty { listOf("none") }
            .forEach { appendLine(it) }

        appendLine()
        appendLine("--- USB debugging events ---")
        appendLine(UsbDebuggingEvents.readForReport(context)?.trimEnd() ?: "none")
    }

    /** Each line of [text] through the log redaction. */
    private fun redacted(text: String): String =
        text.lineSequence().joinToString("\n") { AppLogger.redactForReport(it) }

    /**
     * Output of a command that dumps and exits (`logcat -d`, `ps`), or null when it can't run or
     * fails. Without READ_LOGS the phone's log holds only this app's own lines.
     */
    private fun run(vararg command: String): String? = runCatching {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        output.takeIf { process.waitFor() == 0 }
    }.getOrNull()

    private fun now(): String = stamp(System.currentTimeMillis())

    private fun stamp(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))
}
