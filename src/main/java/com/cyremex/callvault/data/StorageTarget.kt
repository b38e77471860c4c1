package com.cyremex.callvault.data

/** Where recordings are kept: on the device, in the Drive folder, or in both. */
enum class StorageTarget(val key: String) {
    LOCAL("local"),
    DRIVE("drive"),
    BOTH("both");

    companion object {
        /** Null or unknown keys fall back to [LOCAL], so nothing leaves the device by accident. */
        fun fromKey(key: String?): StorageTarget = entries.firstOrNull { it.key == key } ?: LOCAL
    }
}
