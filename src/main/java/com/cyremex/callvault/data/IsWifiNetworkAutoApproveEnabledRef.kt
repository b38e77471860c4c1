/*
 * Binds an AppPreferences receiver's isWifiNetworkAutoApproveEnabled getter as a zero-argument ()
 * -> Boolean function reference, so callers hold no direct preferences handle.
 */
package com.cyremex.callvault.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class IsWifiNetworkAutoApproveEnabledRef(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        AppPreferences::class.java,
        "isWifiNetworkAutoApproveEnabled",
        "isWifiNetworkAutoApproveEnabled()Z",
        0,
    ),
    () -> Boolean {
    /**
     * Reads the flag live on each call; a non-AppPreferences receiver throws ClassCastException.
     */
    override fun invoke(): Boolean = (receiver as AppPreferences).isWifiNetworkAutoApproveEnabled
}
