/*
 * Ends a Compose disposable effect by removing the wireless debugging observer from the context's
 * content resolver.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class WirelessDebuggingDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val observer: WirelessDebuggingObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception thrown while unregistering is caught here rather than escaping dispose.
        runCatching { context.contentResolver.unregisterContentObserver(observer) }
    }
}
