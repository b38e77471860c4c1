package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import com.cyremex.callvault.data.health.SetupFingerprint
import com.cyremex.callvault.data.health.SetupHealth
import com.cyremex.callvault.data.health.SetupHealthDeriver
import com.cyremex.callvault.data.health.SetupHealthStore

/** Read the last recorded report and derive health from it; `null` when that fails. */
internal suspend fun HomeViewModel.readSetupHealth(appContext: Context): SetupHealth? = runCatching {
    // A throw from the store read, the fingerprint or the derive step all collapse to null.
    SetupHealthDeriver.derive(
        SetupHealthStore(appContext).read(),
        SetupFingerprint.of(preferences),
    )
}.getOrNull()
