/*
 * Drives the recorder backend inside RecordingRig.use, which closes the rig when each test ends.
 * One test switches the privileged mode and checks readiness, the connection and the stored mode.
 * The other arms the backend, streams an Opus capture through AudioRecordingEngine into a created
 * document, then decodes the Ogg file and labels its speakers.
 */
package com.cyremex.callvault.server

import android.app.Application
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import com.cyremex.callvault.server.speakers.OfflineSpeakerLabeller
import com.cyremex.callvault.server.speakers.SpeakerChannel
import com.cyremex.callvault.server.speakers.SpeakerTurnCodec
import com.cyremex.callvault.services.recording.AudioRecordingEngine
import com.cyremex.callvault.services.recording.RecordingRig
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Through the recorder backend and the stand-in capture server: a mode switch
 * arms the recorder or says why not; a capture streamed by the recorder is muxed into an Ogg file
 * whose two voices the speaker labeller tells apart.
 */
@RunWith(RobolectricTestRunner::class)
class RecorderBackendTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun modeSwitchArmsTheRecorderOrSaysWhy() = RecordingRig(app).use {
        // Starts unconnected, so the connection checked below comes from the standalone switch.
        RecorderConnection.disconnect()

        val standalone = RecorderBackend.completeSwitch(app, PrivilegedMode.STANDALONE)
        // The result's text is the assertion message, so a refusal shows why.
        assertTrue(standalone.toString(), standalone.isReady())
        assertTrue(RecorderConnection.isConnected())

        val shizuku = RecorderBackend.completeSwitch(app, PrivilegedMode.SHIZUKU)
        assertFalse(shizuku.isReady())
        assertEquals(R.string.mode_switch_shizuku_not_installed, shizuku.messageRes)
        // A refused switch leaves the stored mode at the standalone one set above.
        assertEquals(PrivilegedMode.STANDALONE, AppPreferences(app).privilegedMode)
    }

    @Test
    fun captureIsMuxedIntoOggAndItsSpeakersLabelled() = RecordingRig(app).use { rig ->
        assertTrue(RecorderBackend.ensureRunning(app))
        val tree = FolderDocumentsProvider.treeUri()
        // Builds the document URI for the tree's root, the parent under which call.ogg is created.
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val uri = DocumentsContract.createDocument(app.contentResolver, parent, "audio/ogg", "call.ogg")!!

        val engine = AudioRecordingEngine(app, ScrcpyAudioCodec.OPUS)
        // Two channels are asked for, matching the channel count given to the labeller below.
        engine.start(uri, mapOf("audio_source" to "voice-call", "audio_bit_rate" to "48000", "audio_channels" to "2"))
        // Waits up to 20 seconds for the server to finish sending its capture before stopping.
        assertTrue(rig.server.fileSent.await(20, TimeUnit.SECONDS))
        assertTrue(engine.stop())
        assertTrue(engine.lastCapturedByteCount > 0)

        // Reads the written file straight from the rig's folder rather than through the document
        // URI.
        val pcm = RecordingRig.decodeOggOpus(File(rig.folder, "call.ogg"))
        val labeller = OfflineSpeakerLabeller()
        labeller.accept(pcm, pcm.size, 2, 48_000, 0L)
        val turns = labeller.finish()
        // Silence turns are dropped, and exactly one A turn followed by one B turn must remain.
        assertEquals(listOf(SpeakerChannel.A, SpeakerChannel.B), turns.map { it.channel }.filter { it != SpeakerChannel.SILENCE })
        // Encoding and then decoding the turns must give back an equal list.
        assertEquals(turns, SpeakerTurnCodec.decode(SpeakerTurnCodec.encode(turns)))
    }
}
