package com.cyremex.callvault.server

import androidx.annotation.StringRes
import com.cyremex.callvault.R

/**
 * The verdict of a privileged-mode switch: ready, or a problem with the message that explains it.
 */
class ModeSwitchResult private constructor(
    private val ready: Boolean,
    @StringRes val messageRes: Int,
) {
    fun isReady(): Boolean = ready

    override fun toString(): String = if (ready) "ready" else "problem($messageRes)"

    companion object {
        val READY = ModeSwitchResult(true, R.string.mode_switch_ready)

        fun problem(@StringRes messageRes: Int) = ModeSwitchResult(false, messageRes)
    }
}
