/*
 * Exception pairing a user-facing message with a technical log message and cause.
 */
package com.cyremex.callvault.services.recording

class PipelineInitializationException(
    val userFriendlyMessage: String,
    technicalLogMessage: String,
    cause: Throwable? = null,
) : Exception(technicalLogMessage, cause)
