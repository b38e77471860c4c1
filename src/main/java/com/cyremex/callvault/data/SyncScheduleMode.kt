package com.cyremex.callvault.data

/** When recordings are copied to the Drive folder. */
enum class SyncScheduleMode(val key: String) {
    /** Each recording is copied as soon as it is saved. */
    IMMEDIATE("immediate"),

    /** One sweep a day at the chosen time. */
    DAILY("daily"),

    /** One sweep a week on the chosen day and time. */
    WEEKLY("weekly");

    companion object {
        /** Null or unknown keys fall back to [IMMEDIATE]. */
        fun fromKey(key: String?): SyncScheduleMode = entries.firstOrNull { it.key == key } ?: IMMEDIATE
    }
}
