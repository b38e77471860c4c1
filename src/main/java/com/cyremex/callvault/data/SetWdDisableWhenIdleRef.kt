/*
 * Binds an AppPreferences receiver's setWdDisableWhenIdle setter as a one-argument (Boolean) ->
 * Unit function reference.
 */
package com.cyremex.callvault.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetWdDisableWhenIdleRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        AppPreferences::class.java,
        "setWdDisableWhenIdle",
        "setWdDisableWhenIdle(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * Writes straight through to the property on each call; a non-AppPreferences receiver throws
     * ClassCastException.
     */
    override fun invoke(enabled: Boolean) {
        (receiver as AppPreferences).isWdDisableWhenIdle = enabled
    }
}
