package com.cyremex.callvault.ui.screens

/** One substitution value for a failure message. */
internal sealed interface FailureArg {
    /**
     * Two variants let one argument list mix Int values with literal text.
     */
    data class Res(val res: Int) : FailureArg
    data class Text(val text: String) : FailureArg
}
