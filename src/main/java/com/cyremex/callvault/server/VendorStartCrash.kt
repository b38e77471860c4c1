package com.cyremex.callvault.server

/**
 * A vendor `AudioRecord` derivative dying inside `startRecording`.
 *
 * Like [VendorConstructorCrash], what is checked is where the `NullPointerException` is thrown:
 * below `AudioRecord.startRecording`, with the top frame outside `AudioRecord`.
 */
internal object VendorStartCrash {

    fun matches(error: Throwable): Boolean {
        val cause = VendorConstructorCrash.rootCause(error)
        if (cause !is NullPointerException) return false

        val stack = cause.stackTrace
        val start = stack.indexOfFirst {
            it.className == "android.media.AudioRecord" && it.methodName == "startRecording"
        }
        // Same rule as the constructor check: startRecording must be present below the top frame,
        // and the top frame must be outside AudioRecord.
        return start > 0 && stack[0].className != "android.media.AudioRecord"
    }
}
