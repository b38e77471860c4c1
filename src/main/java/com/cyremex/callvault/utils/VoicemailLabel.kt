/*
 * Decides whether a number is the device voicemail number by matching it against a cached
 * TelephonyManager voicemail number, then asking the platform, and turns a match into a label.
 */
package com.cyremex.callvault.utils

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import com.cyremex.callvault.R
import com.cyremex.callvault.system.permissions.PermissionChecks

object VoicemailLabel {
    /**
     * Only non-blank numbers are stored, so a blank or failed read is retried on the next call.
     */
    @Volatile
    private var cachedVoicemailNumber: String? = null

    fun isVoicemailNumber(context: Context, number: String?): Boolean {
        if (number.isNullOrBlank()) return false
        // Without phone-state permission the answer is always false, and the platform fallback is
        // not reached.
        if (!PermissionChecks.hasPhoneStatePermission(context)) return false

        // Prefer explicit match against device voicemail number when we can read it.
        val incoming = number.trim()

        var voicemail = cachedVoicemailNumber
        if (voicemail == null) {
            voicemail = runCatching {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                tm.voiceMailNumber
            }.getOrNull()
            if (!voicemail.isNullOrBlank()) cachedVoicemailNumber = voicemail
        }

        if (!voicemail.isNullOrBlank()) {
            if (PhoneNumberUtils.compare(context, incoming, voicemail)) return true
        }

        // Fallback: let the platform decide when it can.
        return runCatching { PhoneNumberUtils.isVoiceMailNumber(incoming) }.getOrDefault(false)
    }

    fun labelOrNull(context: Context, number: String?): String? {
        // Returns null for blank input or a non-match.
        return if (isVoicemailNumber(context, number)) context.getString(R.string.voicemail_contact_label) else null
    }
}
