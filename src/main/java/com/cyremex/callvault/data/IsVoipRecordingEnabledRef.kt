/*
 * Binds an AppPreferences receiver's isVoipRecordingEnabled getter as a zero-argument () ->
 * Boolean function reference.
 */
package com.cyremex.callvault.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class IsVoipRecordingEnabledRef(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        AppPreferences::class.java,
        "isVoipRecordingEnabled",
        "isVoipRecordingEnabled()Z",
        0,
    ),
    () -> Boolean {
    /**
     * Reads the flag live on each call; a receiver that isn't AppPreferences throws
     * ClassCastException.
     */
    override fun invoke(): Boolean = (receiver as AppPreferences).isVoipRecordingEnabled
}
