/*
 * Opens the support choices in SupportDialog, picks the Ko-fi entry, and checks that a VIEW intent
 * carrying the support_kofi_url string was started. waitForIdle lets the click take effect before
 * the started activity is read.
 */
package com.cyremex.callvault.ui.common

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SupportDialogTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun pickingKofiOpensTheDonationPageInTheBrowser() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        compose.setContent { SupportDialog(onDismiss = {}) }
        // The Ko-fi entry is clicked only after this first click.
        compose.onNodeWithText(app.getString(R.string.support_open)).performClick()
        compose.onNodeWithText(app.getString(R.string.support_kofi)).performClick()
        compose.waitForIdle()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(app.getString(R.string.support_kofi_url), started.dataString)
    }
}
