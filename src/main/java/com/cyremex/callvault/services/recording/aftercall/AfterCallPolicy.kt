package com.cyremex.callvault.services.recording.aftercall

import android.app.NotificationManager
import com.cyremex.callvault.data.AppPreferences
import java.util.Locale

/**
 * Pure decision logic for the after-call question and its unanswered timeout.
 */
object AfterCallPolicy {

    /** How long the delete undo window stays open. */
    const val DELETE_UNDO_WINDOW_MS = 10_000L

    /** Unanswered-timeout: a question that was never answered waits this long, then the setting applies. */
    const val UNANSWERED_DELAY_MS = 24L * 60 * 60 * 1_000

    // Question notification IDs cycle within their own block.
    const val NOTIFICATION_ID_BASE = 6000
    /**
     * Ids run from 6000 to 6999, so at most 1000 question notifications exist at once.
     */
    const val NOTIFICATION_ID_SPAN = 1000

    /** Taps arriving sooner than this after the surface appeared are ignored. */
    const val TAP_GUARD_MS = 400L

    // Audio modes (as in AudioManager) that mean a call is ringing or in progress.
    private const val MODE_RINGTONE = 1
    private const val MODE_IN_CALL = 2
    private const val MODE_IN_COMMUNICATION = 3
    private const val MODE_CALL_SCREENING = 4
    private const val MODE_CALL_REDIRECT = 5
    private const val MODE_COMMUNICATION_REDIRECT = 6

    /** Next notification id in the cycling block, so questions don't stack without limit. */
    fun nextNotificationId(last: Int?): Int =
        if (last == null || last !in NOTIFICATION_ID_BASE until NOTIFICATION_ID_BASE + NOTIFICATION_ID_SPAN) {
            // A missing id or one outside the block starts the cycle again at the base.
            NOTIFICATION_ID_BASE
        } else {
            // Steps to the next id and wraps at the end of the block: 6005 gives 6006, and 6999
            // gives 6000.
            NOTIFICATION_ID_BASE + (((last + 1 - NOTIFICATION_ID_BASE) % NOTIFICATION_ID_SPAN))
        }

    /** Time left before the unanswered setting applies, clamped to 0..[UNANSWERED_DELAY_MS]. */
    fun remainingUnansweredDelayMs(askedAt: Long, now: Long): Long =
        (askedAt + UNANSWERED_DELAY_MS - now).coerceIn(0L, UNANSWERED_DELAY_MS)

    fun shouldAsk(mode: AppPreferences.AfterCallMode): Boolean = mode == AppPreferences.AfterCallMode.ASK

    /**
     * Whether asking the question would show a real notification rather than silently draw nothing.
     */
    fun canShowQuestion(
        hasPermission: Boolean,
        notificationsEnabled: Boolean,
        channelImportance: Int?,
    ): Boolean =
        hasPermission && notificationsEnabled &&
            // A user-muted channel (IMPORTANCE_NONE) shows nothing
            channelImportance != NotificationManager.IMPORTANCE_NONE

    /**
     * When can the question come out as a full-screen pop-up? Only when the user chose the pop-up
     * style AND we can show it (drawing-over-apps permission) AND the phone is not locked.
     * Otherwise a posted notification is used instead.
     */
    fun shouldPopUp(
        style: AppPreferences.AfterCallAskStyle,
        canDrawOverlays: Boolean,
        keyguardLocked: Boolean,
    ): Boolean = style == AppPreferences.AfterCallAskStyle.POPUP && canDrawOverlays && !keyguardLocked

    /**
     * Whether a call is held for the question. Two things must both hold: the setting must be in
     * question mode, and the question must be able to surface ([canShowQuestion]). With no way to
     * ask, nothing could ever be decided, so the recording is not held.
     */
    fun shouldHold(mode: AppPreferences.AfterCallMode, canShowQuestion: Boolean): Boolean =
        shouldAsk(mode) && canShowQuestion

    /**
     * What [AfterCallUnansweredWorker] should do when its delay elapses. A recording no longer
     * pending needs nothing; one no longer in the catalog is only released; a requested delete is
     * carried out; otherwise the unanswered setting decides, and an engaged recording is kept.
     */
    fun unansweredAction(
        setting: AppPreferences.AfterCallUnanswered,
        facts: HeldFacts,
    ): UnansweredAction = when {
        // Order matters. Nothing is done once the recording is no longer pending.
        !facts.stillPending -> UnansweredAction.NOTHING
        // A recording gone from the catalog is only released, even if a delete was requested.
        !facts.inCatalog -> UnansweredAction.RELEASE
        // A requested delete goes ahead regardless of the unanswered setting or engagement.
        facts.deleteRequested -> UnansweredAction.DELETE
        // Under the delete setting, an engaged recording is still kept.
        setting == AppPreferences.AfterCallUnanswered.DELETE_AFTER_24H && !facts.engaged -> UnansweredAction.DELETE
        else -> UnansweredAction.KEEP
    }

    /** Current facts about a recording this worker was scheduled for. */
    data class HeldFacts(
        val stillPending: Boolean,
        /** Whether the recording catalog still lists this recording. */
        val inCatalog: Boolean,
        val deleteRequested: Boolean,
        /** Whether the user engaged with the recording. */
        val engaged: Boolean,
    )

    /** What the caller does when a worker fires for a given name. */
    enum class UnansweredAction {
        /** No longer pending — nothing left to do. */
        NOTHING,

        /** Only release the hold. */
        RELEASE,

        KEEP,

        DELETE,
    }

    /**
     * Whether [fileName] is one of the held recordings, matched by exact name or by the name
     * without its extension.
     */
    fun isHeldFile(fileName: String, heldNames: Set<String>): Boolean {
        // With no held names, nothing can match.
        if (heldNames.isEmpty()) return false
        if (fileName in heldNames) return true
        // Without a dot the stem is the whole name. So "call.m4a" matches a held "call.ogg" by
        // stem.
        val stem = fileName.substringBeforeLast('.')
        return heldNames.any { it.substringBeforeLast('.') == stem }
    }

    /** Whether the audio mode is one used while a call is ringing, active, screened or redirected. */
    fun isCallAudioMode(mode: Int): Boolean = mode in setOf(
        MODE_RINGTONE,
        MODE_IN_CALL,
        MODE_IN_COMMUNICATION,
        MODE_CALL_SCREENING,
        MODE_CALL_REDIRECT,
        MODE_COMMUNICATION_REDIRECT,
    )

    /** Whether a fresh decision notification is wanted for a still-unresolved call. */
    fun shouldRepostQuestion(deleteRequested: Boolean, dismissed: Boolean): Boolean =
        !deleteRequested && !dismissed

    /**
     * Length for display, as m:ss, or h:mm:ss when there are hours. Null for no length.
     */
    fun formatDuration(durationMs: Long): String? {
        // Zero or negative lengths give null, so callers leave the length out.
        if (durationMs <= 0) return null
        val hours = durationMs / 3_600_000
        val minutes = (durationMs % 3_600_000) / 60_000
        // Sub-second parts are dropped: 3_725_000 ms gives hours 1, minutes 2, seconds 5, shown as
        // "1:02:05".
        val seconds = (durationMs % 60_000) / 1000
        return if (hours > 0) {
            "%d:%02d:%02d".format(Locale.ROOT, hours, minutes, seconds)
        } else {
            "%d:%02d".format(Locale.ROOT, minutes, seconds)
        }
    }

    /** Whether a tap should be acted on, given when the surface appeared. */
    fun acceptsTap(shownAtMs: Long, nowMs: Long): Boolean = nowMs - shownAtMs >= TAP_GUARD_MS
}
