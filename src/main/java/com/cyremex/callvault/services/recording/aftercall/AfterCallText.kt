package com.cyremex.callvault.services.recording.aftercall

import android.content.Context
import com.cyremex.callvault.R
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.transcription.AudioDecoder

/**
 * The words the after-call question puts on screen.
 */
object AfterCallText {

    /** Separator between the parts of a line. */
    private const val SEPARATOR = " · "

    /**
     * Notification title naming the other party, or else the calling app, followed by the call
     * length when it is known.
     */
    fun notificationTitle(context: Context, displayName: String, durationMs: Long): String {
        val (who, app) = whoOf(displayName)
        val subject = when {
            who != null -> context.getString(R.string.after_call_title_party, who)
            app != null -> context.getString(R.string.after_call_title_app, app)
            else -> context.getString(R.string.after_call_title_plain)
        }
        // With no known length the title is the subject alone, with no trailing separator.
        val length = AfterCallPolicy.formatDuration(durationMs) ?: return subject
        return "$subject$SEPARATOR$length"
    }

    /**
     * The pop-up's own line: who (or which app, or a plain "call") and the call length.
     */
    fun popupSubtitle(context: Context, displayName: String, durationMs: Long): String {
        val (who, app) = whoOf(displayName)
        // The party comes first, then the calling app, and a plain "call" only when neither is
        // known.
        return listOfNotNull(
            who ?: app ?: context.getString(R.string.after_call_popup_call),
            AfterCallPolicy.formatDuration(durationMs),
        ).joinToString(SEPARATOR)
    }

    /**
     * Length of the held recording, read from its uri, or 0 when it can't be read.
     */
    fun durationOf(context: Context, held: AfterCallDecisions.Held): Long =
        runCatching { AudioDecoder.durationMs(context, held.uri) }.getOrDefault(0L)

    private fun whoOf(displayName: String): Pair<String?, String?> {
        // A name that fails to parse gives no party and no app, which falls back to the plain
        // wording.
        val parsed = runCatching { RecordingsRepository.parseName(displayName) }.getOrNull()
        // A contact name wins over the number, and blank values count as absent.
        val who = parsed?.contactName?.takeIf { it.isNotBlank() }
            ?: parsed?.number?.takeIf { it.isNotBlank() }
        val app = parsed?.voipApp?.takeIf { it.isNotBlank() }
        // Both parts are isolated, so either may contain right-to-left text.
        return who?.isolated() to app?.isolated()
    }

    /**
     * Wraps the text in Unicode directional isolates (FSI … PDI), so a right-to-left name or a
     * number cannot reorder the surrounding sentence.
     */
    private fun String.isolated(): String = "\u2068$this\u2069"
}
