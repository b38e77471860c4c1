/*
 * Supplies a pointer input handler that watches a transcript line for long presses and runs the
 * given action.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Runs [onLongClick] when the line is long-pressed. */
internal class TranscriptLineLongPress(
    private val onLongClick: () -> Unit,
) : PointerInputEventHandler {
    /**
     * Only the long-press callback is passed, so taps trigger nothing here.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onLongPress = { onLongClick() })
}
