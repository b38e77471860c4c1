package com.cyremex.callvault.server

import com.cyremex.callvault.data.PrivilegedMode

/** Which host starts the recorder: the Shizuku service, or the phone's own adbd. */
enum class BackendChoice {
    SHIZUKU,
    ADB;

    companion object {
        fun of(mode: PrivilegedMode): BackendChoice = if (mode.needsShizuku) SHIZUKU else ADB
    }
}
