package com.cyremex.callvault.server

/**
 * The state of Shizuku as far as recording is concerned.
 *
 * **READY** is the only state a recording can begin from: a running service with permission granted.
 * NO_PERMISSION means the service is running but the app has not been authorised. NOT_INSTALLED and
 * NOT_RUNNING differ only in instruction, not in what recording can do.
 */
enum class ShizukuStatus {
    NOT_INSTALLED,
    NOT_RUNNING,
    NO_PERMISSION,
    READY;

    companion object {
        /**
         * Order matters: a running service reports READY or NO_PERMISSION whatever isInstalled
         * says, so isInstalled only separates the two stopped states.
         */
        fun of(isRunning: Boolean, hasPermission: Boolean, isInstalled: Boolean): ShizukuStatus = when {
            isRunning && hasPermission -> READY
            isRunning -> NO_PERMISSION
            isInstalled -> NOT_RUNNING
            else -> NOT_INSTALLED
        }
    }
}
