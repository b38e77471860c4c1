/*
 * Chooses which top-level screen the app shows and wires that screen to its view models,
 * preferences and incoming requests. Onboarding status from AppNavigationViewModel goes through
 * resolveScreen. A manually chosen screen can replace Home only once onboarding has reached Home.
 * Both view models are refreshed on every resume, and the chosen Home section is kept in
 * preferences. Notification, recording and transcript requests are consumed once each. Their
 * handled callbacks fire here when the request cannot be shown, or are passed on to HomeScreen
 * when it can.
 */
package com.cyremex.callvault

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.onboarding.OnboardingStatus
import com.cyremex.callvault.ui.common.SettingsSidebar
import com.cyremex.callvault.ui.common.SetupScreenWithReportLink
import com.cyremex.callvault.ui.navigation.AppScreen
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.navigation.NotificationDestination
import com.cyremex.callvault.ui.screens.DisclaimerScreen
import com.cyremex.callvault.ui.screens.HomeScreen
import com.cyremex.callvault.ui.screens.PermissionsScreen
import com.cyremex.callvault.ui.screens.SettingsGroups
import com.cyremex.callvault.ui.screens.SettingsScope
import com.cyremex.callvault.ui.screens.SettingsScreen
import com.cyremex.callvault.ui.screens.WizardScreen
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.viewmodels.AppNavigationViewModel
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import com.cyremex.callvault.ui.viewmodels.SettingsViewModel
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.launch

/**
 * Routes the user to the right screen.
 *
 * Order: the disclaimer first, then permissions, then the guided setup, and
 * finally the main dashboard.
 */
@Composable
internal fun AppNavigationScreen(
    notificationDestination: NotificationDestination = NotificationDestination.None,
    onNotificationDestinationHandled: () -> Unit = {},
    openRecording: String? = null,
    onOpenRecordingHandled: () -> Unit = {},
    openTranscript: String? = null,
    onOpenTranscriptHandled: () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Shared by the Home sidebar and the Settings screen; also supplies the preferences.
    val viewModel: AppNavigationViewModel = viewModel()
    val settingsViewModel: SettingsViewModel = viewModel()

    val onboardingStatus by viewModel.onboardingStatus.collectAsState()

    // Re-check onboarding whenever the settings update trigger changes.
    val updateFeedUrlToken by settingsViewModel.updateTrigger.collectAsState()
    // The same preferences object backs the theme, the section memory and the disclaimer flag, and
    // it is fetched again on every recomposition.
    val preferences = settingsViewModel.getPreferences()

    // Runs on first composition and on each new token. It computes the status directly and calls
    // refresh only when that differs from the collected one, which avoids a redundant emission.
    LaunchedEffect(updateFeedUrlToken) {
        val current = OnboardingStatus.getStatus(context, preferences)
        if (current != onboardingStatus) {
            viewModel.refresh()
        }
    }

    val manualScreen by viewModel.manualScreen.collectAsState()

    // manualScreen is honoured only when onboarding resolves to Home. For example, if manualScreen
    // is Settings but the disclaimer is unaccepted, Disclaimer is shown.
    val screen = resolveScreen(onboardingStatus)
    val displayScreen = if (screen == AppScreen.Home && manualScreen != null) {
        // A delegated property cannot be smart-cast, so the null check above does not carry over
        // and needs the explicit assertion.
        manualScreen!!
    } else {
        screen
    }

    // Refresh navigation and settings state whenever the app resumes.
    DisposableEffect(lifecycleOwner) {
        // State that changed while the app was in the background is re-read on return, for both
        // navigation and settings.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refresh()
                settingsViewModel.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lifecycleOwner changes, keeps resume from
        // registering a second refresh for the same owner.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Which part of Home is shown. Until a section is chosen, it falls back to
    // the opening section derived from the last persisted one.
    val persistedSection = remember { preferences.lastHomeSectionKey }
    // Null means no section has been picked in this saved state; rememberSaveable keeps the choice
    // across configuration changes.
    var section by rememberSaveable { mutableStateOf<HomeSection?>(null) }
    // Fallback chain: first the explicit pick, then the opening section for this screen and stored
    // key, then Hub. For example, with no pick and opening returning null, Hub is shown.
    val openSection = section ?: HomeSection.opening(screen, persistedSection) ?: HomeSection.Hub

    // Switches section and persists it as the last one.
    val openHomeSection = remember(preferences) {
        { destination: HomeSection ->
            section = destination
            preferences.lastHomeSectionKey = destination.key
        }
    }

    // A notification tap selects its section once, then reports the
    // destination as handled.
    LaunchedEffect(notificationDestination, displayScreen) {
        // None means no pending tap; the effect also reruns when displayScreen changes while a
        // destination is still set.
        if (notificationDestination == NotificationDestination.None) return@LaunchedEffect
        // Uses the onboarding result rather than displayScreen. A null result changes no section,
        // but the tap is still reported as handled below.
        val destination = HomeSection.forNotification(screen, notificationDestination)
        if (destination != null) openHomeSection(destination)
        AppLogger.d(
            "CV:Nav",
            "Opened from the ${notificationDestination.key} notification; " +
                "showing $displayScreen" +
                (destination?.let { ", section ${it.key}" } ?: ""),
        )
        // Reported handled on every non-None path, so each tap selects its section at most once.
        onNotificationDestinationHandled()
    }

    // A recording request outside Home is dropped; on Home it is passed on to HomeScreen.
    LaunchedEffect(openRecording, displayScreen) {
        // On Home nothing is done here; HomeScreen receives the same value and handler and
        // consumes it.
        if (openRecording != null && displayScreen != AppScreen.Home) {
            AppLogger.d("CV:Nav", "Asked to open a recording during $displayScreen; dropping the request")
            onOpenRecordingHandled()
        }
    }

    // The same for a transcript request.
    LaunchedEffect(openTranscript, displayScreen) {
        if (openTranscript != null && displayScreen != AppScreen.Home) {
            AppLogger.d("CV:Nav", "Asked to open a transcript during $displayScreen; dropping the request")
            onOpenTranscriptHandled()
        }
    }

    // Theme follows the in-app setting; SYSTEM follows the device.
    val darkTheme = when (preferences.themeMode) {
        AppPreferences.ThemeMode.LIGHT -> false
        AppPreferences.ThemeMode.DARK -> true
        AppPreferences.ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    CallVaultTheme(
        darkTheme = darkTheme,
        useDynamicColor = preferences.isDynamicColorEnabled
    ) {
        when (displayScreen) {
            AppScreen.Disclaimer -> SetupScreenWithReportLink {
                // The flag must be written before refresh, so the re-emitted status passes
                // resolveScreen's first check.
                DisclaimerScreen(onAccept = {
                    preferences.disclaimerAccepted = true
                    viewModel.refresh()
                })
            }
            AppScreen.Permissions -> SetupScreenWithReportLink {
                PermissionsScreen(
                    status = onboardingStatus,
                    onPermissionGranted = viewModel::refresh
                )
            }
            AppScreen.Wizard -> SetupScreenWithReportLink {
                // Refreshing lets resolveScreen see wizardCompleted and switch to Home.
                WizardScreen(onFinished = viewModel::refresh)
            }
            AppScreen.Home -> {
                val scope = rememberCoroutineScope()
                val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)

                // Obtained only when the Home branch is composed; its refresh observer below runs
                // alongside the outer one on resume.
                val homeViewModel: HomeViewModel = viewModel()

                // Refresh Home data whenever the app resumes.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            homeViewModel.refresh()
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }

                // Back returns to the Hub from any other section.
                BackHandler(enabled = openSection != HomeSection.Hub) {
                    openHomeSection(HomeSection.Hub)
                }

                // Which settings group the sidebar shows; set from the current
                // section when Settings is opened, and kept across rotations.
                var settingsScope by rememberSaveable { mutableStateOf(SettingsScope.ALL) }

                SettingsSidebar(
                    drawerState = drawerState,
                    onDismiss = { scope.launch { drawerState.close() } },
                    sidebarContent = {
                        SettingsScreen(
                            viewModel = settingsViewModel,
                            onBack = { scope.launch { drawerState.close() } },
                            settingsScope = settingsScope,
                            onScopeChange = { settingsScope = it },
                        )
                    },
                    content = {
                        HomeScreen(
                            section = openSection,
                            onOpenSection = openHomeSection,
                            onOpenSettings = {
                                settingsScope = SettingsGroups.scopeFor(openSection)
                                scope.launch { drawerState.open() }
                            },
                            openRecording = openRecording,
                            onOpenRecordingHandled = onOpenRecordingHandled,
                            openTranscript = openTranscript,
                            onOpenTranscriptHandled = onOpenTranscriptHandled,
                            model = homeViewModel,
                        )
                    }
                )
            }
            AppScreen.Settings -> {
                // Back here does not go to the system. It is routed to navigateBack, just like the
                // screen's own back action.
                BackHandler {
                    viewModel.navigateBack()
                }
                SettingsScreen(
                    viewModel = settingsViewModel,
                    onBack = { viewModel.navigateBack() }
                )
            }
        }
    }
}

/**
 * Maps onboarding state to a screen.
 */
private fun resolveScreen(status: OnboardingStatus.Status): AppScreen = when {
    // Checks run in order, and the first unmet one wins. For example, with the disclaimer accepted
    // and isComplete() false, Permissions is shown even if wizardCompleted is true.
    !status.disclaimerAccepted -> AppScreen.Disclaimer
    !status.isComplete() -> AppScreen.Permissions
    !status.wizardCompleted -> AppScreen.Wizard
    else -> AppScreen.Home
}
