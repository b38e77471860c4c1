package com.cyremex.callvault.ui.screens

/** What the background clip work is doing. */
internal sealed interface ClipWork {
    data object Idle : ClipWork
    data object WaitingForCall : ClipWork
    data object Cutting : ClipWork
    data object CutFailed : ClipWork
    data object TranscribingPart : ClipWork
    /**
     * Only state carrying a value; two instances are equal when their message numbers match.
     */
    data class TextProblem(val message: Int) : ClipWork
}
