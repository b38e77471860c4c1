package com.cyremex.callvault.services.recording.aftercall

import android.app.KeyguardManager
import android.content.Context
import android.net.Uri
import android.provider.Settings

import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.recordings.deleteRecording
import com.cyremex.callvault.system.interop.MetadataSidecar
import com.cyremex.callvault.system.storage.StorageRouter
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.ui.screens.AfterCallOverlay
import com.cyremex.callvault.utils.AppLogger

import kotlinx.coroutines.runBlocking

/**
 * The keep-or-delete question for held recordings: asking, answering, undoing,
 * and reconciling at process start. Delete waits out a short Undo window
 * before the recording is removed.
 */
object AfterCallDecision {
    private const val TAG = "CV:AfterCall"

    fun tryHold(
        context: Context,
        displayName: String,
        uri: Uri,
        mimeType: String,
        isVoip: Boolean,
    ): Boolean {
        // A false return leaves the recording unheld, so the caller handles it as kept.
        if (!AfterCallPolicy.shouldAsk(AppPreferences(context).afterCallMode)) return false
        if (!AfterCallNotifier.canAsk(context)) {
            AppLogger.w(
                TAG,
                "Asked to ask after calls, but notifications are off or blocked; keeping the recording",
            )
            return false
        }
        // A null means the recording could not be held; it is treated the same as not asking.
        val held = AfterCallDecisions.hold(context, displayName, uri, mimeType, isVoip)
        if (held == null) {
            return false
        }
        // Unanswered questions are resolved after 24 hours.
        AfterCallWork.scheduleUnansweredCheck(
            context = context,
            displayName = displayName,
            delayMs = 86_400_000L,
            replace = true,
        )
        AppLogger.i(
            TAG,
            "Held a ${if (held.isVoip) "VoIP" else "carrier"} recording for keep-or-delete",
        )
        return true
    }

    /**
     * Ask the question for a held recording: open the in-call pop-up when the
     * setting and the device state allow it, otherwise post the notification.
     */
    fun ask(context: Context, displayName: String) {
        // If the held recording cannot be read, or is no longer held, nothing is asked.
        val held = runCatching { AfterCallDecisions.peek(context, displayName) }
            .onFailure { AppLogger.w(TAG, "Could not read the held recording to ask about: ${it.message}") }
            .getOrNull()
            ?: return
        if (shouldPopUp(context)) {
            // Any failure while opening the pop-up falls through to the notification below.
            val shown = runCatching { popUpOpener(context) }
                .onFailure { AppLogger.w(TAG, "Could not open the keep-or-delete pop-up; asking by notification: ${it.message}") }
            if (shown.isSuccess) return
        }
        runCatching { AfterCallNotifier.postQuestion(context, held) }
            .onFailure { AppLogger.w(TAG, "Could not ask keep-or-delete: ${it.message}") }
    }

    /** Re-ask pending questions by notification. */
    fun askByNotification(context: Context) {
        for (held in AfterCallDecisions.all(context)) {
            if (!AfterCallPolicy.shouldRepostQuestion(held.deleteRequested, held.dismissed)) continue
            runCatching { AfterCallNotifier.postQuestion(context, held) }
                .onFailure { AppLogger.w(TAG, "Could not ask keep-or-delete by notification: ${it.message}") }
        }
    }

    /** Test seam for [ask]'s pop-up branch; production opens [AfterCallOverlay]. */
    internal var popUpOpener: (Context) -> Unit = { AfterCallOverlay.show(it) }

    private fun shouldPopUp(context: Context): Boolean =
        AfterCallPolicy.shouldPopUp(
            AppPreferences(context).afterCallAskStyle,
            Settings.canDrawOverlays(context),
            context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked ?: true,
        )

    /** Keep: release the held recording and run its hand-offs. */
    fun keep(context: Context, displayName: String): Boolean =
        keep(context, displayName, fromUnansweredCheck = false)

    /**
     * @param fromUnansweredCheck the 24-hour timer, not the user, chose "keep" —
     *   so the timer must not cancel its own (possibly currently-running) job.
     */
    internal fun keep(
        context: Context,
        displayName: String,
        fromUnansweredCheck: Boolean,
    ): Boolean {
        // Release comes first, so the held entry is gone even when the later cancels or hand-offs
        // fail; a second keep then finds nothing and returns false.
        val held = AfterCallDecisions.release(context, displayName)
        // Cancelled even when nothing is held, so a leftover delete job cannot remove a file the
        // user chose to keep.
        AfterCallWork.cancelDelete(context, displayName)
        if (!fromUnansweredCheck) {
            // When the 24-hour job is the caller, cancelling its own unanswered check could stop
            // the job that is running this keep.
            AfterCallWork.cancelUnansweredCheck(context, displayName)
        }
        if (held == null) {
            return false
        }
        AfterCallNotifier.cancel(context, held.notificationId)
        // The hand-offs run inline when the unanswered check decided, or when
        // the keep could not be scheduled.
        if (fromUnansweredCheck || !AfterCallWork.scheduleKeep(context, held)) {
            runHeldHandOffs(context, held)
        }
        AppLogger.i(
            TAG,
            "Kept a held recording${if (fromUnansweredCheck) " (no answer in 24 h)" else ""}",
        )
        return true
    }

    /**
     * Keep every held recording not already marked for deletion; returns how
     * many were kept.
     */
    fun keepAll(context: Context): Int =
        AfterCallDecisions.all(context)
            .filter { !it.deleteRequested }
            .count { keep(context, it.displayName) }

    /** Delete: tell the user, then delete after a best-effort Undo window. */
    fun delete(context: Context, displayName: String) {
        val held = AfterCallDecisions.setDeleteRequested(context, displayName, true) ?: return
        AfterCallNotifier.postDeleted(context, held)
        // 10_000 ms is a 10-second Undo window. Replacing the pending job means a repeated delete
        // starts the window again.
        if (!AfterCallWork.scheduleDelete(context, displayName, 10_000L, replace = true)) {
            // Without a scheduled job nothing would delete the file, so delete now.
            AppLogger.w(TAG, "Could not schedule the delete; deleting now")
            // This blocks the calling thread until the delete finishes, because no job exists to
            // do it later.
            runBlocking { deleteNow(context, displayName, fromUnansweredCheck = false) }
            return
        }
        AppLogger.i(TAG, "Delete requested; the recording goes after the Undo window")
    }

    /** Undo within the window: cancel the pending delete and ask again. */
    fun undo(context: Context, displayName: String) {
        // The pending delete is cancelled before the flag is cleared, and even when nothing is
        // held.
        AfterCallWork.cancelDelete(context, displayName)
        // A null here means the recording is no longer held, so nothing is asked again.
        val held = AfterCallDecisions.setDeleteRequested(context, displayName, false) ?: return
        AfterCallNotifier.postQuestion(context, held)
        AppLogger.i(TAG, "Delete undone; asking again")
    }

    /** Swiped away: mark the question dismissed. */
    fun dismissed(context: Context, displayName: String) {
        AfterCallDecisions.setDismissed(context, displayName)
    }

    /**
     * Delete a held recording now.
     * [fromUnansweredCheck] is the same self-cancellation guard as in [keep].
     * Returns whether anything was actually removed.
     */
    internal suspend fun deleteNow(
        context: Context,
        displayName: String,
        fromUnansweredCheck: Boolean,
    ): Boolean {
        // Released before the file is removed, so a failed delete still clears the question and is
        // not retried from the held list.
        val held = AfterCallDecisions.release(context, displayName)
        if (!fromUnansweredCheck) {
            AfterCallWork.cancelUnansweredCheck(context, displayName)
        }
        if (held == null) {
            return false
        }
        AfterCallNotifier.cancel(context, held.notificationId)
        // A thrown error is logged and reported as not removed, the same as a delete that found
        // nothing.
        val removed = runCatching {
            RecordingsRepository.deleteRecording(
                context,
                RecordingsRepository.RecordingItem(uri = held.uri, displayName = held.displayName),
            )
        }.onFailure { AppLogger.e(TAG, "Deleting a held recording failed", it) }
            .getOrDefault(false)
        AppLogger.i(
            TAG,
            "Deleted a held recording: removed=$removed${if (fromUnansweredCheck) " (no answer in 24 h)" else ""}",
        )
        return removed
    }

    /**
     * A held recording left the catalog: its question is withdrawn and its
     * scheduled delete released. The file itself is left alone.
     */
    internal fun releaseOnly(context: Context, displayName: String) {
        // A recording that is not held has no question or delete to withdraw.
        val held = AfterCallDecisions.release(context, displayName) ?: return
        AfterCallWork.cancelDelete(context, displayName)
        AfterCallNotifier.cancel(context, held.notificationId)
        AppLogger.i(TAG, "A held recording left the catalog; its question was withdrawn")
    }

    fun reconcile(context: Context) {
        // With asking off, keep every recording still waiting.
        if (AppPreferences(context).afterCallMode == AppPreferences.AfterCallMode.KEEP) {
            val kept = keepAll(context)
            if (kept > 0) AppLogger.i(TAG, "Asking is off; kept $kept waiting recording(s) at start")
        }
        // Remaining delays are measured against the wall clock.
        val now = System.currentTimeMillis()
        val held = AfterCallDecisions.all(context)
        // Per-entry isolation: one failure must not drop the repairs for every
        // later waiting recording.
        for (item in held) {
            runCatching {
                // The delay is what is left of the 24 hours since askedAt. Not replacing a pending
                // check keeps a restart from pushing the deadline back.
                AfterCallWork.scheduleUnansweredCheck(
                    context,
                    item.displayName,
                    AfterCallPolicy.remainingUnansweredDelayMs(item.askedAt, now),
                    replace = false,
                )
                // Re-schedule a requested delete without replacing one still pending.
                if (item.deleteRequested) {
                    // A restored delete gets a fresh 10-second window only when no delete is still
                    // pending.
                    AfterCallWork.scheduleDelete(context, item.displayName, 10_000L, replace = false)
                }
                if (AfterCallPolicy.shouldRepostQuestion(item.deleteRequested, item.dismissed)) {
                    AfterCallNotifier.postQuestion(context, item)
                }
            }.onFailure { AppLogger.w(TAG, "Could not restore a held recording's question: ${it.message}") }
        }
        if (held.isNotEmpty()) {
            AppLogger.i(TAG, "Restored ${held.size} held recording(s) at start")
        }
    }

    private fun runHeldHandOffs(context: Context, held: AfterCallDecisions.Held) =
        runHeldHandOffs(context, held.displayName, held.uri, held.mimeType)

    /**
     * The hand-offs for a kept recording: transcription, routing of the
     * recording, and routing of its details sidecar.
     */
    internal fun runHeldHandOffs(
        context: Context,
        displayName: String,
        uri: Uri,
        mimeType: String,
    ) {
        // Each hand-off is wrapped on its own, so a failed transcription does not block routing of
        // the file or its sidecar.
        runCatching {
            TranscriptionScheduler.transcribeAfterCallIfEnabled(context, displayName)
        }.onFailure { AppLogger.w(TAG, "Could not queue transcription for a kept recording: ${it.message}") }
        runCatching {
            StorageRouter.route(context, uri, displayName, mimeType)
        }.onFailure { AppLogger.w(TAG, "Could not route a kept recording: ${it.message}") }
        runCatching {
            StorageRouter.routeSidecar(
                context,
                displayName,
                MetadataSidecar.sidecarNameFor(displayName),
                "application/json",
            )
        }.onFailure { AppLogger.w(TAG, "Could not route a kept recording's details file: ${it.message}") }
    }
}
