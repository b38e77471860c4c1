package com.cyremex.callvault.ui.screens

/** Default per-row lambda for the transcript rows' `items` call: always yields null. */
object TranscriptRowsDefaultKey : (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? = null }
