package com.cyremex.callvault.data

/**
 * Which privilege back-end runs the recorder: Shizuku, or the standalone
 * embedded ADB client that talks to the phone's own adbd.
 */
enum class PrivilegedMode {
    /** The recorder runs through the Shizuku service the user installed. */
    SHIZUKU,

    /** The recorder runs through the app's own ADB connection; no Shizuku needed. */
    STANDALONE;

    /** True only for [SHIZUKU]: the mode cannot work without the Shizuku app. */
    val needsShizuku: Boolean
        get() = this == SHIZUKU
}
