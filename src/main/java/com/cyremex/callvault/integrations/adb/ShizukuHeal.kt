package com.cyremex.callvault.integrations.adb

/** What to do about our Shizuku service. */
enum class ShizukuHeal {
    NOTHING,

    ALREADY_BACK,

    TELL_ONLY_RECORDING,

    START,
}
