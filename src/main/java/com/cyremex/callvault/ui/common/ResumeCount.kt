/*
 * Counts the host lifecycle's ON_RESUME events after the first one, and returns the total as
 * state-backed Int that triggers recomposition when it changes.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/**
 * Counts how many times the host has resumed (ON_RESUME events after the first).
 */
@Composable
fun rememberResumeCount(): Int {
    val count = remember { mutableIntStateOf(0) }
    val skipInitial = remember { mutableStateOf(true) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The first resume is only consumed to clear the flag, so three resumes return 2.
        if (skipInitial.value) skipInitial.value = false
        else count.intValue = count.intValue + 1
    }
    return count.intValue
}
