package com.cyremex.callvault.ui.screens

/**
 * Which text a request works on: PART = a single part of the call;
 * WHOLE_CALL = the whole call rather than a part.
 */
enum class TextSource { PART, WHOLE_CALL }
