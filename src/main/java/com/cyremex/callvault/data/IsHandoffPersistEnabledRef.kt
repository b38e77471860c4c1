/*
 * Binds an AppPreferences receiver's isHandoffPersistEnabled getter as a zero-argument () ->
 * Boolean function reference.
 */
package com.cyremex.callvault.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class IsHandoffPersistEnabledRef(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        AppPreferences::class.java,
        "isHandoffPersistEnabled",
        "isHandoffPersistEnabled()Z",
        0,
    ),
    () -> Boolean {
    /**
     * Reads the flag live on each call; a receiver that isn't AppPreferences throws
     * ClassCastException.
     */
    override fun invoke(): Boolean = (receiver as AppPreferences).isHandoffPersistEnabled
}
