/*
 * Checks onboarding two ways. routesByOnboardingFlags starts the app through StartScreen with sets
 * of done flags and looks for one marker string per screen. permissionsCompleteOnlyWithEveryGrant
 * asks OnboardingStatus directly while granting the requirements step by step. The markers are
 * read from resources, so they match the locale the qualifiers set.
 */
package com.cyremex.callvault

import android.app.Application
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.onboarding.OnboardingStatus
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A start shows the disclaimer, then permissions, then the wizard, then Home, by the onboarding flags. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartScreen.QUALIFIERS)
class OnboardingRouteTest {
    @Test
    fun routesByOnboardingFlags() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val disclaimer = app.getString(R.string.disclaimer_title)
        val permissions = app.getString(R.string.permission_notifications_label)
        val wizard = app.getString(R.string.wizard_storage_title)

        // With nothing done, the disclaimer is the first screen.
        assertTrue(disclaimer in StartScreen.show(emptyList()).text)
        val afterDisclaimer = StartScreen.show(listOf("done=disclaimer")).text
        assertTrue(permissions in afterDisclaimer)
        assertFalse(disclaimer in afterDisclaimer)
        // The wizard is recognised by its storage step's title.
        assertTrue(wizard in StartScreen.show(listOf("done=permissions")).text)
        val home = StartScreen.show(listOf("done=wizard")).text
        // Home has no single marker, so it must show some text and none of the three onboarding
        // markers. isNotEmpty keeps a blank screen from passing.
        assertTrue(home.isNotEmpty() && home.none { it == disclaimer || it == permissions || it == wizard })
    }

    @Test
    fun permissionsCompleteOnlyWithEveryGrant() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val prefs = AppPreferences(app)
        // Nothing is granted yet.
        assertFalse(OnboardingStatus.getStatus(app, prefs).isComplete())

        shadowOf(app).grantPermissions(
            "android.permission.POST_NOTIFICATIONS", "android.permission.READ_CONTACTS",
            "android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_SECURE_SETTINGS",
        )
        // Everything but the battery exemption.
        assertFalse(OnboardingStatus.getStatus(app, prefs).isComplete())
        // The battery-optimisation exemption is set on the PowerManager shadow as the last
        // requirement.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val status = OnboardingStatus.getStatus(app, prefs)
        assertTrue(status.isComplete())
        // The status is complete while the disclaimer and wizard flags are still false, so
        // isComplete turns on the grants alone.
        assertFalse(status.disclaimerAccepted || status.wizardCompleted)
    }
}
