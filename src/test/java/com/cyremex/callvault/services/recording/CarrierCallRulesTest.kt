package com.cyremex.callvault.services.recording

import android.Manifest
import android.app.Application
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.AppPreferences.IgnoreContactsMode
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.services.call.NewOutgoingCallReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The "calls to skip" settings on carrier calls, from the app's start on a US phone. A
 * call is recorded when the recording service is started for it (standby while it rings, start
 * when dialled), skipped when nothing is started.
 */
@RunWith(RobolectricTestRunner::class)
class CarrierCallRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java)!!)

    @Test
    fun skipSettingsDecideWhichCarrierCallsAreRecorded() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        telephony.setSimCountryIso("us")
        val prefs = AppPreferences(app).apply { recordingState = RecordingState.ACTIVE }
        app.onCreate() // the process starts again, with the permissions granted and recording on
        val uk = "+442079460018"

        prefs.ignoreContactsModeIncoming = IgnoreContactsMode.SELECTED
        prefs.setIgnoredContactsIncoming(setOf("+15550299"))
        assertEquals("skip list", listOf(false, true), listOf("+1 555-0299", "+15557004").map(::rings))
        prefs.ignoreContactsModeIncoming = IgnoreContactsMode.ONLY_SELECTED
        prefs.setRecordOnlyContactsIncoming(setOf("+15550299"))
        assertEquals("only selected", listOf(true, false), listOf("+15550299", "+15557004").map(::rings))
        prefs.ignoreContactsModeIncoming = IgnoreContactsMode.NONE

        prefs.isIgnoreCrossCountryIncomingEnabled = true
        assertEquals("abroad counts only while hidden numbers are skipped", true, rings(uk))
        prefs.isIgnoreAnonymousIncomingEnabled = true
        assertEquals("hidden, abroad, home", listOf(false, false, true), listOf(null, uk, "+15557004").map(::rings))

        assertEquals("outgoing abroad is on its own setting", true, dials(uk))
        prefs.isIgnoreCrossCountryOutgoingEnabled = true
        assertEquals("outgoing abroad, home", listOf(false, true), listOf(uk, "+15551234").map(::dials))
    }

    /** Whether a call ringing from [number] is taken on; it then ends unanswered. */
    private fun rings(number: String?): Boolean {
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, number)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        return shadowOf(app).nextStartedService?.action == RecordingForegroundService.ACTION_STANDBY
    }

    /** Whether a call dialled to [number] is recorded; it is then answered and ends. */
    private fun dials(number: String): Boolean {
        NewOutgoingCallReceiver().onReceive(app, Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number))
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        return (shadowOf(app).nextStartedService?.action == RecordingForegroundService.ACTION_START)
            .also { shadowOf(app).clearStartedServices() }
    }
}
