package com.cyremex.callvault.ui.screens

/** Default per-row lambda for the waiting rows' `items` call: always yields null. */
object WaitingRowDefaultKey : (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? = null }
