package com.cyremex.callvault.data.recordings

/** Which way a call went. */
enum class RecordingDirection {
    INCOMING,
    OUTGOING,
}
