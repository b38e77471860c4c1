package com.cyremex.callvault.integrations.adb

import androidx.annotation.StringRes
import com.cyremex.callvault.R
import java.util.Locale

/**
 * Decides when a failed shell grant is worth the vendor advice: some vendors gate what the adb
 * shell may grant behind an extra developer option ([OemGate]).
 */
object ShellGrantGate {

    /** Only a grant the system refused, while the permission is still missing. */
    fun shouldAdvise(state: ShellGrantState, hasWriteSecureSettings: Boolean): Boolean =
        state == ShellGrantState.REFUSED && !hasWriteSecureSettings

    /** The vendor's gate on shell grants, and the advice that opens it. */
    enum class OemGate(@StringRes val bodyRes: Int) {
        /** Xiaomi, Redmi, POCO: "USB debugging (Security settings)". */
        XIAOMI(R.string.oem_gate_body_xiaomi),

        /** OPPO, realme, OnePlus (ColorOS): "Disable permission monitoring". */
        OPPO(R.string.oem_gate_body_oppo),

        /** Any other vendor. */
        OTHER(R.string.oem_gate_body_other),
        ;

        companion object {
            fun of(manufacturer: String?, brand: String?): OemGate {
                val names = listOfNotNull(manufacturer, brand).map { it.lowercase(Locale.ROOT) }
                return when {
                    names.any { it in setOf("xiaomi", "redmi", "poco") } -> XIAOMI
                    names.any { it in setOf("oppo", "realme", "oneplus") } -> OPPO
                    else -> OTHER
                }
            }
        }
    }
}
