package com.cyremex.callvault.services.recording

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * An app call in stereo, captured by the capture server's own code (two sources
 * paired, the far side aligned to its echo in the mic, the encoder chosen, a source's vendor start
 * crash survived), and the speaker turns it captured stored with the call.
 */
@RunWith(RobolectricTestRunner::class)
class AppCallCaptureTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Records one app call, in stereo, from its start to its cataloguing; returns its file. */
    private fun recordAppCall(rig: RecordingRig): File {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        AppPreferences(app).apply {
            isVoipRecordingEnabled = true
            recordStereo = true
        }
        assertTrue("catalogued with its turns", rig.appCall { rig.recordings("_voip.ogg").singleOrNull()?.let { turnsOf(it.name) } != null })
        return rig.recordings("_voip.ogg").single()
    }

    private fun turnsOf(name: String) = runBlocking { TranscriptDatabase.get(app).speakerTurnsDao().turnsFor(name) }?.turns

    @Test
    fun theFarSideIsAlignedToItsEchoAndTheCapturedTurnsAreStored() = RecordingRig(app).use { rig ->
        // Voice B is heard again in the mic 30 ms after the downlink carries it.
        RecordingRig.writeTwoVoices(rig.wav, echoMs = 30)
        val file = recordAppCall(rig)

        val pcm = RecordingRig.decodeOggOpus(file)
        // Over the end of voice B the right (far) channel lines up with its echo on the left.
        val lag = (-2400..2400 step 12).maxBy { lag ->
            (110_400 until 139_200).sumOf { t -> pcm[2 * t].toDouble() * pcm[2 * (t - lag) + 1] }
        }
        assertTrue("left and right $lag samples apart", abs(lag) <= 96)
        assertTrue(rig.server.log.toString(), rig.server.log.any { "30.0 ms late" in it })
        val turns = JSONArray(turnsOf(file.name))
        assertEquals(listOf("A", "B"), (0 until turns.length()).map { turns.getJSONObject(it).getString("channel") }.filter { it != "-" })
    }

    /** The file's OpusHead channel count, and its levels over voice A's and voice B's stretches. */
    private fun layout(file: File): List<Any> {
        val pcm = RecordingRig.decodeOggOpus(file)
        fun rms(fromMs: Int, toMs: Int) = sqrt((fromMs * 48 until toMs * 48).sumOf { pcm[2 * it].toDouble() * pcm[2 * it] } / ((toMs - fromMs) * 48))
        return listOf(file.readBytes()[28 + 9].toInt(), rms(200, 1_100) > 1_000, rms(1_900, 2_800) > 1_000)
    }

    @Test
    fun aPhoneEncoderThatRefusesStereoGivesAMonoFileOfBothVoices() = RecordingRig(app, stereoEncoder = false).use { rig ->
        assertEquals(listOf(1, true, true), layout(recordAppCall(rig)))
    }

    @Test
    fun aDownlinkThatDiesAsItStartsLeavesTheMicAlone() = RecordingRig(app, farStartCrashes = true).use { rig ->
        assertEquals(listOf(1, true, false), layout(recordAppCall(rig)))
        assertTrue(rig.server.log.toString(), rig.server.log.any { "died in startRecording" in it })
    }
}
