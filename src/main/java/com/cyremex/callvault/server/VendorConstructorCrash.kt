package com.cyremex.callvault.server

/**
 * A vendor `AudioRecord` derivative dying inside its own constructor.
 *
 * Recognised by a `NullPointerException` whose stack passes through `AudioRecord.<init>`
 * below the top frame, while the top frame itself is not in `AudioRecord`.
 */
internal object VendorConstructorCrash {

    fun matches(error: Throwable): Boolean {
        val cause = rootCause(error)
        // The error is unwrapped first, so a NullPointerException wrapped in another exception
        // still matches.
        if (cause !is NullPointerException) return false

        val stack = cause.stackTrace
        // The throw must come from code called by the AudioRecord constructor, not from AudioRecord itself.
        val ctor = stack.indexOfFirst { it.className == "android.media.AudioRecord" && it.methodName == "<init>" }
        // indexOfFirst returns -1 when the constructor is absent. 0 means AudioRecord threw
        // itself, so both are rejected.
        return ctor > 0 && stack[0].className != "android.media.AudioRecord"
    }

    /**
     * The inner-most cause, stopping at a throwable that names itself as its own cause.
     */
    fun rootCause(error: Throwable): Throwable {
        var cause = error
        // The loop stops at a throwable with no cause or one that names itself as its cause.
        while (cause.cause != null && cause.cause !== cause) cause = cause.cause!!
        return cause
    }
}
