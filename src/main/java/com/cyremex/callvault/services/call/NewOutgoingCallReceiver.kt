/*
 * Filters broadcasts to the outgoing-call action, reads the dialled number, which may be null,
 * logs it and hands it unchanged to the session manager obtained from the receiving context.
 */
package com.cyremex.callvault.services.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cyremex.callvault.utils.AppLogger

/**
 * Receives android.intent.action.NEW_OUTGOING_CALL and delegates to
 * [CallSessionManager.handleNewOutgoingCall].
 */
class NewOutgoingCallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CV:NewOutgoingCallReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_NEW_OUTGOING_CALL) return

        // The number extra is deprecated, hence the suppression; a null number still reaches the
        // manager.
        @Suppress("DEPRECATION")
        val phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)

        AppLogger.v(TAG, "Outgoing call dialled: number=$phoneNumber")
        CallSessionManager.getInstance(context).handleNewOutgoingCall(phoneNumber)
    }
}
