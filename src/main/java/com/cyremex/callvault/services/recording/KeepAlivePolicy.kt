package com.cyremex.callvault.services.recording

import com.cyremex.callvault.data.PrivilegedMode

/**
 * Decides whether to run the foreground keep-alive service and whether ADB may
 * be used, depending on the active privileged mode.
 */
object KeepAlivePolicy {

    /**
     * The keep-alive runs unless the mode needs Shizuku; with Shizuku it still
     * runs when VoIP is enabled.
     */
    fun shouldRun(mode: PrivilegedMode, voipEnabled: Boolean): Boolean =
        !mode.needsShizuku || voipEnabled

    /**
     * Whether ADB connections may be used at all. Not allowed in modes that
     * need Shizuku.
     */
    fun mayUseAdb(mode: PrivilegedMode): Boolean = !mode.needsShizuku
}
