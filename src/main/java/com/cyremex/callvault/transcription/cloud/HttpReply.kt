package com.cyremex.callvault.transcription.cloud

/** What an endpoint answered with: the status, and the whole body either way. */
data class HttpReply(val status: Int, val body: String)
