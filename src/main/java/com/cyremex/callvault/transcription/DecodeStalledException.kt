package com.cyremex.callvault.transcription

/**
 * A decode pass stopped advancing and was told to stop.
 */
class DecodeStalledException(message: String) : IllegalStateException(message)
