package com.cyremex.callvault.integrations.adb

/** What to tell the user about Shizuku's service being torn down. */
enum class ShizukuChurnAdvice {
    /** Shizuku is not running, so there is nothing to tell. */
    NOTHING,

    /** A dialog is showing: warn before acting. */
    WARN_FIRST,

    /** No dialog is showing: tell the user afterwards. */
    TELL_AFTER,
}
