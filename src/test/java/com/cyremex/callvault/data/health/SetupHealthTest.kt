/*
 * Takes SetupHealthStore and SetupHealthDeriver through one ordered sequence of events and checks
 * the derived health after each step. The health starts as unverified, becomes verified after a
 * capture that passes, then call-not-recorded once a call-log sweep finds a call with no capture.
 * It then becomes failed after an empty capture, and setup-changed when the settings fingerprint
 * no longer matches. The store keeps its state between steps, so each expected value depends on
 * the steps before it.
 */
package com.cyremex.callvault.data.health

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupHealthTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = AppPreferences(ctx)
    private val store = SetupHealthStore(ctx)
    /**
     * A fixed base time in epoch milliseconds; every time in the test is an offset from it.
     */
    private val t0 = 1_735_732_800_000L

    @Test
    fun aCallInTheLogWithNoCaptureIsReportedMissed() {
        val fingerprint = SetupFingerprint.of(prefs)
        assertEquals(SetupHealth.Unverified, SetupHealthDeriver.derive(store.read(), fingerprint))

        // A recorded 60 s call that verified, then a second call that nothing captured.
        store.record(CallOutcomes.of(50_000, daemonDied = false, farPartyHeard = true), t0 + 60_000, "first", fingerprint)
        assertEquals(SetupHealth.Verified(t0 + 60_000), SetupHealthDeriver.derive(store.read(), fingerprint))
        val log = listOf(
            CallLogEntry(t0, 60, isIncoming = true, label = "Alice"),
            CallLogEntry(t0 + 600_000, 120, isIncoming = false, label = "Bob"),
        )
        // Only Bob's call at t0 + 600_000 comes back as a gap; Alice's call at t0 has the capture
        // recorded at t0 + 60_000.
        assertEquals(listOf(CallGap(t0 + 600_000, "Bob")), store.sweep(log, autoRecordIncoming = true, autoRecordOutgoing = true, now = t0))
        assertEquals(SetupHealth.CallNotRecorded(t0 + 600_000, "Bob"), SetupHealthDeriver.derive(store.read(), fingerprint))
        // The watermark moved on: the same log reports nothing new.
        assertEquals(emptyList<CallGap>(), store.sweep(log, true, true))

        // A later empty capture fails, and a verified one under changed settings is stale.
        store.record(CallOutcomes.of(0, false, null), t0 + 900_000, "third", fingerprint)
        // A capture of 0 bytes is reported with the reason EMPTY_FILE.
        assertEquals(SetupHealth.Failed(FailureReason.EMPTY_FILE, t0 + 900_000, "third"), SetupHealthDeriver.derive(store.read(), fingerprint))
        store.record(CallOutcome.Verified, t0 + 1_000_000, "fourth", fingerprint)
        // The codec is flipped between opus and aac, so the fingerprint changes whatever the
        // current value is.
        prefs.audioCodec = if (prefs.audioCodec == "opus") "aac" else "opus"
        // The deriver gets the new fingerprint, while the record was stored under the old one.
        assertEquals(SetupHealth.SetupChanged, SetupHealthDeriver.derive(store.read(), SetupFingerprint.of(prefs)))
    }
}
