package com.cyremex.callvault.integrations.adb

import android.content.Context

/**
 * Remembers that adbd refused this app's key although it had taken it before: the pairing
 * (or the USB-debugging authorisation) was revoked, and only pairing again helps.
 */
object PairingLoss {
    private const val PREFS = "cv_adb_pairing"
    private const val KEY_EVER_CONNECTED = "ever_connected"
    private const val KEY_REFUSED = "refused"

    /** True once a key that worked before was refused, until the next connect or pairing. */
    fun isLost(context: Context): Boolean {
        val prefs = prefs(context)
        return prefs.getBoolean(KEY_EVER_CONNECTED, false) && prefs.getBoolean(KEY_REFUSED, false)
    }

    /** A connection was authenticated, or a pairing succeeded. */
    internal fun onAccepted(context: Context) {
        prefs(context).edit().putBoolean(KEY_EVER_CONNECTED, true).putBoolean(KEY_REFUSED, false).apply()
    }

    /** adbd turned the key away. */
    internal fun onRefused(context: Context) {
        prefs(context).edit().putBoolean(KEY_REFUSED, true).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
