package com.cyremex.callvault.transcription.cloud

import java.net.SocketTimeoutException

/**
 * A transcription failure, already worded so it can be shown as it stands.
 *
 * [isRetryable] tells whether trying again later can help: only [Kind.RETRY_LATER] is retryable.
 */
public class CloudError(
    public val kind: Kind,
    message: String,
    /** The HTTP status behind the failure, when there was one. */
    public val httpStatus: Int? = null,
) : Exception(message) {

    public val isRetryable: Boolean get() = kind.isRetryable

    public enum class Kind(public val isRetryable: Boolean) {
        /** No key saved for the service. */
        NOT_SET_UP(false),

        /** The service refused the key (401/403). */
        BAD_KEY(false),

        /** The service said the audio was too large (413). */
        TOO_LARGE(false),

        /** The service is busy, rate-limiting, or unreachable: try again later. */
        RETRY_LATER(true),

        /** The model answered without timings. */
        NO_SEGMENTS(false),

        /** Some other 4xx. */
        REJECTED(false),
    }

    public companion object {

        private const val HTTP_UNAUTHORIZED: Int = 401

        private const val HTTP_FORBIDDEN: Int = 403

        private const val HTTP_TOO_LARGE: Int = 413

        private const val HTTP_TOO_MANY: Int = 429

        private const val HTTP_SERVER_ERRORS: Int = 500

        public fun notSetUp(service: String): CloudError = CloudError(
            Kind.NOT_SET_UP,
            "$service is not set up: add your key in Settings, Where to transcribe.",
        )

        /**
         * 401 and 403 become BAD_KEY, 413 TOO_LARGE, and 429 or 500 and up RETRY_LATER. Every
         * other code falls to REJECTED, including a 2xx or 3xx if one is passed in. So 404 gives
         * REJECTED and 503 gives RETRY_LATER.
         */
        public fun forHttpStatus(status: Int, service: String): CloudError = when {
            status == HTTP_UNAUTHORIZED || status == HTTP_FORBIDDEN -> CloudError(
                Kind.BAD_KEY,
                "$service refused the key (HTTP $status). Check it in Settings, Where to transcribe.",
                status,
            )

            status == HTTP_TOO_LARGE -> CloudError(
                Kind.TOO_LARGE,
                "$service said the audio was too large (HTTP 413).",
                status,
            )

            // There is no upper bound, so any status from 500 upward is treated as retryable.
            status == HTTP_TOO_MANY || status >= HTTP_SERVER_ERRORS -> CloudError(
                Kind.RETRY_LATER,
                "$service is busy or unavailable (HTTP $status); will try again.",
                status,
            )

            else -> CloudError(
                Kind.REJECTED,
                "$service refused the request (HTTP $status). Check the model name in Settings.",
                status,
            )
        }

        public fun network(service: String, cause: Throwable): CloudError {
            // The wording is the only thing that changes here. A timeout with a null message
            // counts as a read timeout, because the null check fails the "!= true" test.
            val how = if (isReadTimeout(cause)) {
                "$service took too long to answer (${cause.javaClass.simpleName}); will try again."
            } else {
                "Could not reach $service (${cause.javaClass.simpleName}); will try again."
            }
            // A network failure is always retryable and never carries an httpStatus.
            return CloudError(Kind.RETRY_LATER, how)
        }

        /**
         * Whether [cause] is a socket timeout other than the connect timeout, i.e. the service
         * was reached but took too long to answer.
         */
        private fun isReadTimeout(cause: Throwable): Boolean =
            cause is SocketTimeoutException &&
                cause.message?.contains("connect", ignoreCase = true) != true

        public fun noSegments(service: String): CloudError = CloudError(
            Kind.NO_SEGMENTS,
            "$service answered without timings, so the words cannot be lined up with the call. " +
                "Pick a model that returns segments.",
        )
    }
}
