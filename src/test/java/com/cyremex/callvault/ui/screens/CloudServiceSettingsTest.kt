/*
 * Walks through setting up the custom cloud service on TranscriptionServiceRows: choose custom,
 * confirm consent, enter the server address and model, then run the key test. An empty key must be
 * refused without contacting the server. A wrong key must come back as refused and KEY as working,
 * so the server sees exactly two requests. Preferences and CloudKeyStore are then checked for the
 * chosen service and the saved key.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.stubs.StandInAndroidKeyStore
import com.cyremex.callvault.stubs.StandInTranscriptionServer
import com.cyremex.callvault.transcription.cloud.CloudKeyStore
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.viewmodels.SettingsActions
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Setting up the custom cloud service on the settings rows, against the stand-in server (stubs/). */
@RunWith(AndroidJUnit4::class)
// Tall enough that every row of the custom service is on screen.
@Config(sdk = [35], qualifiers = "w400dp-h1200dp")
class CloudServiceSettingsTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInTranscriptionServer(KEY)

    @After
    fun stop() = server.close()

    @Test
    fun consentAddressAndKeyThenTheKeyTestTellsRefusedFromWorking() {
        // The keystore is installed before any key is saved.
        StandInAndroidKeyStore.install()
        val prefs = AppPreferences(app)
        // trigger is passed to the rows; bumping it makes them recompose after a preference
        // changes.
        var trigger by mutableIntStateOf(0)
        // Only the service choice matters here; the other settings actions do nothing.
        val actions = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SettingsActions::class.java)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "setTranscriptionService" -> {
                    prefs.transcriptionService = args[0] as TranscriptionService
                    trigger++
                    null
                }
                else -> null
            }
        } as SettingsActions
        compose.setContent { CallVaultTheme { TranscriptionServiceRows(prefs, trigger, actions) } }

        compose.onNodeWithText(text(R.string.transcription_where_custom)).performClick()
        val custom = text(R.string.transcription_where_custom_service)
        compose.onNodeWithText(app.getString(R.string.transcription_cloud_consent_confirm, custom)).performClick()
        field(R.string.transcription_cloud_base_url_label).performTextInput(server.baseUrl)
        field(R.string.transcription_cloud_model_label).performTextInput("whisper-large-v3")

        // An empty key field is refused on the spot, before any request.
        compose.onNodeWithText(text(R.string.transcription_cloud_test)).performClick()
        compose.onNodeWithText(text(R.string.transcription_cloud_test_no_key)).assertExists()
        // Zero requests proves the empty key was refused locally.
        assertEquals(0, server.requests)

        field(R.string.transcription_cloud_key_label_custom).performTextInput("sk-wrong")
        testShows(R.string.transcription_cloud_test_bad_key)
        // Replacement clears the wrong key instead of appending to it.
        field(R.string.transcription_cloud_key_label_custom).performTextReplacement(KEY)
        testShows(R.string.transcription_cloud_test_ok)

        // Two requests: one for the wrong key and one for KEY.
        assertEquals(2, server.requests)
        assertEquals(TranscriptionService.CUSTOM, prefs.transcriptionService)
        // The key typed into the field is saved by the time the test passes.
        assertEquals(KEY, CloudKeyStore(app).get(TranscriptionService.CUSTOM))
    }

    private fun text(id: Int) = app.getString(id)

    /**
     * hasText also matches a text field's label, and hasSetTextAction keeps out plain label text
     * nodes.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label)))

    private fun testShows(result: Int) {
        compose.onNodeWithText(text(R.string.transcription_cloud_test)).performClick()
        // The result only shows after the server answers, so this polls for up to 10 s.
        compose.waitUntil(TIMEOUT_MS) { compose.onAllNodes(hasText(text(result))).fetchSemanticsNodes().isNotEmpty() }
    }

    private companion object {
        const val KEY = "sk-local-test"
        const val TIMEOUT_MS = 10_000L
    }
}
