package com.cyremex.callvault

import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.navigation.HomeSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 2: a "transcript" notification tap opens Transcripts on Home, and nothing during onboarding. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartScreen.QUALIFIERS)
class NotificationTapTest {
    @Test
    fun transcriptTapOpensTranscripts() {
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext())

        StartScreen.show(listOf("destination=transcript"))
        assertNull(prefs.lastHomeSectionKey)

        StartScreen.show(listOf("done=disclaimer,permissions,wizard", "destination=transcript"))
        assertEquals(HomeSection.Transcripts.key, prefs.lastHomeSectionKey)
    }
}
