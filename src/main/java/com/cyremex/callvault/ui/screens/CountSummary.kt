package com.cyremex.callvault.ui.screens

/** How many are on, out of the total. */
internal data class CountSummary(val on: Int, val total: Int)
