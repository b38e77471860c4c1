package com.cyremex.callvault.integrations.adb

/** How the last `pm grant` of WRITE_SECURE_SETTINGS through the adb shell went. */
enum class ShellGrantState {
    /** No grant was tried through the shell yet. */
    NOT_TRIED,

    /** The shell granted it. */
    GRANTED,

    /** The shell ran the grant and the system refused it (an OEM gate on shell grants). */
    REFUSED,

    /** The grant could not be asked: no adb connection. */
    NO_CONNECTION,
}
