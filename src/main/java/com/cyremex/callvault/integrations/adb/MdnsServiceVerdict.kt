package com.cyremex.callvault.integrations.adb

/**
 * Whether an mDNS service is accepted, and if not, which check turned it down. Checks run in
 * order: the host address must be set, be one of our addresses, and have something listening
 * on the loopback port.
 */
enum class MdnsServiceVerdict {
    /** All checks passed. */
    ACCEPTED,

    /** No host address was resolved. */
    HOST_UNRESOLVED,

    /** The host address is not one of this device's addresses. */
    HOST_NOT_ON_THIS_DEVICE,

    /** Nothing is listening on the loopback port. */
    NOTHING_LISTENING_ON_LOOPBACK,
    ;

    companion object {
        /**
         * The address checks are lambdas so a failed earlier check skips the later lookups
         * entirely, and only the first failing check is reported.
         */
        fun of(
            hostAddress: String?,
            isOneOfOurAddresses: () -> Boolean,
            isLoopbackPortTaken: () -> Boolean,
        ): MdnsServiceVerdict = when {
            // A blank address counts as unresolved, the same as null.
            hostAddress.isNullOrBlank() -> HOST_UNRESOLVED
            !isOneOfOurAddresses() -> HOST_NOT_ON_THIS_DEVICE
            !isLoopbackPortTaken() -> NOTHING_LISTENING_ON_LOOPBACK
            else -> ACCEPTED
        }
    }
}
