/*
 * Exposes TranscribingPillState.percentFor as a plain function value mapping a name to an Int.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.common.TranscribingPillState

internal class PercentForReference(
    private val pill: TranscribingPillState,
) : (String) -> Int {
    override fun invoke(name: String): Int = pill.percentFor(name)
}
