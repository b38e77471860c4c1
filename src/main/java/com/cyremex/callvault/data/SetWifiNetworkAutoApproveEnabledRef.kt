/*
 * Binds an AppPreferences receiver's setWifiNetworkAutoApproveEnabled setter as a one-argument
 * (Boolean) -> Unit function reference, so callers hold no direct preferences handle.
 */
package com.cyremex.callvault.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetWifiNetworkAutoApproveEnabledRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        AppPreferences::class.java,
        "setWifiNetworkAutoApproveEnabled",
        "setWifiNetworkAutoApproveEnabled(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * Writes straight through to the property on each call; a non-AppPreferences receiver throws
     * ClassCastException.
     */
    override fun invoke(enabled: Boolean) {
        (receiver as AppPreferences).isWifiNetworkAutoApproveEnabled = enabled
    }
}
