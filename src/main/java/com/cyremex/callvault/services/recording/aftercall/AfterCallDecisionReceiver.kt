package com.cyremex.callvault.services.recording.aftercall

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cyremex.callvault.utils.AppLogger

/**
 * Receives the Keep / Delete / Undo / dismissed answers from the after-call notification.
 *
 * It resolves the display name from the intent's data URI and applies the answer on a
 * worker thread inside a `goAsync()` window.
 *
 * An unknown action or a missing identity is ignored.
 */
class AfterCallDecisionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Only URIs built by dataUriFor are accepted. schemeSpecificPart comes back decoded, so
        // the name matches the string passed in.
        val displayName = intent.data?.takeIf { it.scheme == DATA_SCHEME }
            ?.schemeSpecificPart ?: return
        val appContext = context.applicationContext
        // Must be called before onReceive returns.
        val pending = goAsync()
        // The answer is applied off the main thread on a daemon worker; goAsync() keeps the
        // broadcast alive until the worker calls finish().
        val worker = Thread({
            try {
                when (action) {
                    ACTION_KEEP -> AfterCallDecision.keep(appContext, displayName)
                    ACTION_DELETE -> AfterCallDecision.delete(appContext, displayName)
                    ACTION_UNDO -> AfterCallDecision.undo(appContext, displayName)
                    ACTION_DISMISSED -> AfterCallDecision.dismissed(appContext, displayName)
                    else -> AppLogger.w(TAG, "Unknown after-call action ignored")
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "The after-call answer could not be applied", e)
            } finally {
                // Runs on success, failure and unknown action, so the broadcast is always closed
                // exactly once.
                pending.finish()
            }
        }, "cv-after-call")
        worker.isDaemon = true
        worker.start()
    }

    companion object {
        private const val TAG = "CV:AfterCall"
        private const val DATA_SCHEME = "callvault-aftercall"

        const val ACTION_KEEP = "com.cyremex.callvault.action.AFTER_CALL_KEEP"
        const val ACTION_DELETE = "com.cyremex.callvault.action.AFTER_CALL_DELETE"
        const val ACTION_UNDO = "com.cyremex.callvault.action.AFTER_CALL_UNDO"
        const val ACTION_DISMISSED = "com.cyremex.callvault.action.AFTER_CALL_DISMISSED"

        /**
         * The notification's reply PendingIntent. The display name rides in the URI's
         * scheme-specific part, which keeps PendingIntents for two different calls
         * from collapsing into one (Intent.filterEquals ignores extras).
         */
        fun pendingIntent(
            context: Context,
            action: String,
            displayName: String,
            requestCode: Int
        ): PendingIntent {
            val intent = Intent(context, AfterCallDecisionReceiver::class.java)
                .setAction(action)
                .setData(dataUriFor(displayName))
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * fromParts encodes the name, so characters such as '#', '/' or ':' stay inside the
         * scheme-specific part instead of splitting into a fragment or path.
         */
        fun dataUriFor(displayName: String): android.net.Uri =
            android.net.Uri.fromParts(DATA_SCHEME, displayName, null)
    }
}
