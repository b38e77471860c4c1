/*
 * Binds an AppPreferences receiver's isWdDisableWhenIdle getter as a zero-argument () -> Boolean
 * function reference.
 */
package com.cyremex.callvault.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class IsWdDisableWhenIdleRef(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        AppPreferences::class.java,
        "isWdDisableWhenIdle",
        "isWdDisableWhenIdle()Z",
        0,
    ),
    () -> Boolean {
    /**
     * Reads the flag live on each call; a non-AppPreferences receiver throws ClassCastException.
     */
    override fun invoke(): Boolean = (receiver as AppPreferences).isWdDisableWhenIdle
}
