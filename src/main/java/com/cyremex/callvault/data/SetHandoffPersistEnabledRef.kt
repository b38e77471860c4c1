/*
 * Binds an AppPreferences receiver's setHandoffPersistEnabled setter as a one-argument (Boolean)
 * -> Unit function reference.
 */
package com.cyremex.callvault.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetHandoffPersistEnabledRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        AppPreferences::class.java,
        "setHandoffPersistEnabled",
        "setHandoffPersistEnabled(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * Writes straight through to the property on each call; a receiver that isn't AppPreferences
     * throws ClassCastException.
     */
    override fun invoke(enabled: Boolean) {
        (receiver as AppPreferences).isHandoffPersistEnabled = enabled
    }
}
