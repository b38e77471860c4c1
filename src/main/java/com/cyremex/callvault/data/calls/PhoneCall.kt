package com.cyremex.callvault.data.calls

/**
 * One entry from the device's call log.
 */
data class PhoneCall(
    val startedAt: Long,
    val durationSeconds: Long,
    val kind: CallKind,
    /** The call log's own (possibly formatted) number. */
    val number: String? = null,
    /** The phone's own contact name for the number, when it wrote one. */
    val cachedName: String? = null,
    /** Which SIM/account placed the call. */
    val accountComponent: String? = null,
    val accountId: String? = null,
)
