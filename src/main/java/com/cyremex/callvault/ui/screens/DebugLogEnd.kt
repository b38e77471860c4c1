package com.cyremex.callvault.ui.screens

/** True when the end value is anything other than Int.MAX_VALUE. */
internal suspend fun isDebugLogEndSet(end: Int): Boolean = end != Int.MAX_VALUE
