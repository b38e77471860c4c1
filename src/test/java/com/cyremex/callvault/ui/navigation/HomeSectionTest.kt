/*
 * Checks HomeSection.forNotification. On Home, each destination maps to its section and None maps
 * to nothing. On Permissions, any destination gives nothing.
 */
package com.cyremex.callvault.ui.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A notification opens its Home section, and none before onboarding ends. */
class HomeSectionTest {
    @Test
    fun notificationOpensItsSectionOnlyOnHome() {
        assertEquals(HomeSection.Transcripts, HomeSection.forNotification(AppScreen.Home, NotificationDestination.TranscriptFailed))
        assertEquals(HomeSection.Hub, HomeSection.forNotification(AppScreen.Home, NotificationDestination.Status))
        assertNull(HomeSection.forNotification(AppScreen.Home, NotificationDestination.None))
        // Even a known destination is ignored while the screen is Permissions.
        assertNull(HomeSection.forNotification(AppScreen.Permissions, NotificationDestination.Transcript))
    }
}
