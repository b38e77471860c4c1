package com.cyremex.callvault.utils

import android.content.Context
import android.util.Log
import com.cyremex.callvault.data.AppPreferences
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app log. Every line goes to logcat; while debug logging is on
 * ([AppPreferences.isLoggingEnabled]) it is also appended to a log file that the debug section
 * shows and the bug report shares. Lines from the setup tags ([SetupJournalPolicy]) also go to a
 * small setup journal, logging on or off, so a setup report has something to say.
 *
 * Every line is redacted through [LogRedaction] before it is written anywhere: phone numbers,
 * contact names in recording names and API keys never reach logcat or disk.
 *
 * The files live in the app's files dir, which [init] hands over; until then lines go to logcat
 * only.
 */
object AppLogger {

    private const val LOG_FILE_NAME = "callvault_log.txt"
    private const val JOURNAL_FILE_NAME = "setup_journal.txt"

    /** The log is cut to its newest half, on a line boundary, once it grows past this. */
    private const val MAX_LOG_BYTES = 2L * 1024L * 1024L

    /** Own preferences for the redaction salt, which is not a setting. */
    private const val STATE_PREFS = "cv_app_logger"
    private const val KEY_SALT = "redaction_salt"
    private const val SALT_BYTES = 16

    private val lock = Any()

    /** SimpleDateFormat is not thread-safe; it is only used inside [lock]. */
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile private var appContext: Context? = null
    @Volatile private var filesDir: File? = null
    @Volatile private var preferences: AppPreferences? = null
    @Volatile private var salt: String = ""

    /**
     * Hands over the files dir and the settings. Safe to call repeatedly; only the first call for
     * an application counts.
     */
    fun init(context: Context) {
        val app = context.applicationContext
        if (appContext === app) return
        synchronized(lock) {
            if (appContext === app) return
            appContext = app
            salt = loadSalt(app)
            filesDir = app.filesDir
        }
        // Built outside the lock: its constructor calls back into init, which returns at once.
        preferences = AppPreferences(app)
    }

    fun v(tag: String, msg: String) = log(Log.VERBOSE, tag, msg, null)

    fun d(tag: String, msg: String) = log(Log.DEBUG, tag, msg, null)

    fun i(tag: String, msg: String) = log(Log.INFO, tag, msg, null)

    fun w(tag: String, msg: String) = log(Log.WARN, tag, msg, null)

    fun e(tag: String, msg: String, t: Throwable? = null) = log(Log.ERROR, tag, msg, t)

    /**
     * [line] with people and keys taken out, as the log file holds it. Names around the date in
     * a recording name are treated as people when the file-name template puts them there.
     */
    fun redactForReport(line: String): String {
        val template = preferences?.fileNameTemplate.orEmpty()
        return LogRedaction.redact(line, salt, LogRedaction.namesAroundDate(template))
    }

    /** Deletes the log and the setup journal. */
    fun clearLogs() {
        synchronized(lock) {
            logFile()?.delete()
            journalFile()?.delete()
        }
    }

    /** Whether the log file holds anything. */
    fun hasLogs(): Boolean = logSizeBytes() > 0L

    /** Whether the setup journal holds anything. */
    fun hasSetupJournal(): Boolean = setupJournalSizeBytes() > 0L

    /** Whether there is anything to view or share: the log or the setup journal. */
    fun hasAnyDiagnostics(): Boolean = hasLogs() || hasSetupJournal()

    fun logSizeBytes(): Long = logFile()?.length() ?: 0L

    fun setupJournalSizeBytes(): Long = journalFile()?.length() ?: 0L

    /**
     * The last [lines] lines for the in-app viewer: the setup journal, then the log, read as one
     * text. Empty when neither exists.
     */
    fun readLogTail(lines: Int): String = synchronized(lock) {
        tailOf(listOfNotNull(journalFile(), logFile()), lines)
    }

    /** The last [lines] lines of the log file alone; empty when there is none. */
    fun readTail(lines: Int): String = synchronized(lock) {
        tailOf(listOfNotNull(logFile()), lines)
    }

    private fun log(priority: Int, tag: String, msg: String, t: Throwable?) {
        val safe = redactForReport(msg)
        val safeTrace = t?.let { redactForReport(Log.getStackTraceString(it)) }
        Log.println(priority, tag, if (safeTrace.isNullOrEmpty()) safe else "$safe\n$safeTrace")
        val dir = filesDir ?: return
        val loggingOn = runCatching { preferences?.isLoggingEnabled == true }.getOrDefault(false)
        synchronized(lock) {
            // A failing disk never breaks the caller: the line is then in logcat only.
            runCatching {
                val line = buildString {
                    append(stamp.format(Date())).append(' ')
                    append(LEVELS[priority] ?: '?').append('/').append(tag).append(": ").append(safe).append('\n')
                    safeTrace?.takeIf { it.isNotEmpty() }?.let { append(it).append('\n') }
                }
                val journal = File(dir, JOURNAL_FILE_NAME)
                // Nothing closes the journal; its size cap ends it.
                if (SetupJournalPolicy.shouldRecord(tag, isClosed = false, bytesWritten = journal.length())) {
                    journal.appendText(line)
                }
                if (loggingOn) appendToLog(File(dir, LOG_FILE_NAME), line)
            }
        }
    }

    private fun appendToLog(file: File, line: String) {
        file.appendText(line)
        if (file.length() > MAX_LOG_BYTES) {
            // Keep the newest half, dropping the partial line at the cut.
            val text = file.readText()
            file.writeText(text.substring(text.length / 2).substringAfter('\n'))
        }
    }

    private fun tailOf(files: List<File>, lines: Int): String {
        if (lines <= 0) return ""
        val all = files.filter { it.exists() }.flatMap { file -> runCatching { file.readLines() }.getOrDefault(emptyList()) }
        return all.takeLast(lines).joinToString("\n")
    }

    private fun logFile(): File? = filesDir?.let { File(it, LOG_FILE_NAME) }

    private fun journalFile(): File? = filesDir?.let { File(it, JOURNAL_FILE_NAME) }

    /** This install's redaction salt, made once, so one person gets the same token in every report. */
    private fun loadSalt(context: Context): String {
        val state = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        state.getString(KEY_SALT, null)?.let { return it }
        val bytes = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val made = bytes.joinToString("") { "%02x".format(it) }
        state.edit().putString(KEY_SALT, made).apply()
        return made
    }

    private val LEVELS = mapOf(
        Log.VERBOSE to 'V',
        Log.DEBUG to 'D',
        Log.INFO to 'I',
        Log.WARN to 'W',
        Log.ERROR to 'E',
    )
}
