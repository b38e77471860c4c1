/*
 * Binds an AppPreferences receiver's setVoipRecordingEnabled setter as a one-argument (Boolean) ->
 * Unit function reference.
 */
package com.cyremex.callvault.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetVoipRecordingEnabledRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        AppPreferences::class.java,
        "setVoipRecordingEnabled",
        "setVoipRecordingEnabled(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * Writes straight through to the property on each call; a non-AppPreferences receiver throws
     * ClassCastException.
     */
    override fun invoke(enabled: Boolean) {
        (receiver as AppPreferences).isVoipRecordingEnabled = enabled
    }
}
