/*
 * Gets setup health for the list through sweepSetupHealth.
 */
package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.health.SetupHealth

/**
 * Only the status's isReady flag is passed to the sweep.
 */
internal suspend fun HomeViewModel.startListHealth(status: HomeViewModel.HomeStatus): SetupHealth =
    sweepSetupHealth(status.isReady)
