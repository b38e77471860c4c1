package com.cyremex.callvault.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.onboarding.OnboardingStatus
import com.cyremex.callvault.ui.navigation.AppScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * What the navigation layer routes on: the onboarding status, read again on
 * [refresh], and the screen opened by hand over Home ([manualScreen], null
 * for none), left through [navigateBack].
 */
class AppNavigationViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = AppPreferences(application)

    private val _onboardingStatus = MutableStateFlow(OnboardingStatus.getStatus(application, preferences))
    val onboardingStatus: StateFlow<OnboardingStatus.Status> = _onboardingStatus.asStateFlow()

    private val _manualScreen = MutableStateFlow<AppScreen?>(null)
    val manualScreen: StateFlow<AppScreen?> = _manualScreen.asStateFlow()

    /** Reads the onboarding status again; collectors see it only when it changed. */
    fun refresh() {
        _onboardingStatus.value = OnboardingStatus.getStatus(getApplication(), preferences)
    }

    /** Leaves the manual screen, back to the screen onboarding routes to. */
    fun navigateBack() {
        _manualScreen.value = null
    }
}
