package com.cyremex.callvault.transcription.cloud

import java.io.IOException

/**
 * The seam between this package and the network. Production uses [UrlConnectionPoster]; tests can
 * supply their own implementation.
 */
interface HttpPoster {

    /**
     * POST [body] to [url] with [headers] and hand back the status and the body, whatever the status is.
     *
     * @throws IOException only for what never reached an endpoint (no connection, timeout).
     */
    @Throws(IOException::class)
    fun post(url: String, headers: Map<String, String>, body: ByteArray): HttpReply
}
