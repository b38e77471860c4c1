package com.cyremex.callvault.data.calls

/** What happened on a call. */
enum class CallKind { INCOMING, OUTGOING, MISSED, REJECTED, OTHER }
