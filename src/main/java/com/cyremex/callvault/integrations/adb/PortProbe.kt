package com.cyremex.callvault.integrations.adb

/** What answered on a loopback port, learned without authenticating. */
enum class PortProbe {
    CLOSED,
    OPEN_NOT_ADB,
    /**
     * It is recognised as adb, but the already-open scan does not connect to it.
     */
    ADB_TLS,

    /** A socket that answered with a plain ADB header. */
    ADB_PLAIN,
}
