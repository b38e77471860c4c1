/*
 * Ends a Compose disposable effect by unregistering the USB debugging observer from the context's
 * content resolver.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import android.content.Context

internal class UsbDebuggingDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val observer: UsbDebuggingObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps any exception from unregistering out of disposal.
        runCatching { context.contentResolver.unregisterContentObserver(observer) }
    }
}
