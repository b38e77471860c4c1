package com.cyremex.callvault.ui.screens

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The settings search over the row texts. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SettingsSearchTest {

    private val texts = SettingsSearch.textsFor(ApplicationProvider.getApplicationContext())

    @Test
    fun aWordFindsItsRowsAndAnUnknownWordNone() {
        assertTrue("AudioSection" in SettingsSearch.matchingRows(texts, "bitrate"))
        // Case and accents are folded on both sides; every token must match.
        assertTrue("AudioSection" in SettingsSearch.matchingRows(texts, "  BÍTRATE  codec "))
        assertTrue(SettingsSearch.matchingRows(texts, "bitrate zzqx").isEmpty())
        assertTrue(SettingsSearch.matchingRows(texts, "zzqx").isEmpty())
    }
}
