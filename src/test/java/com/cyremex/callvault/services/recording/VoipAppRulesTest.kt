/*
 * Runs three app calls through VoipRecordingCoordinator and checks which of them are recorded. Two
 * packages are installed under fixed uids. Each call drives onMode from normal to in-communication
 * while a single active microphone recording is tied to the calling app's uid. The first call
 * comes from Chat, which is switched off, and the second from Talk with a skipped caller, and
 * neither may record. The second call must still have asked the capture server for Talk's caller.
 * The third, from Talk with an unlisted caller, must record under a title naming "Talk".
 * Afterwards exactly one RECORD command and one non-trivial _voip.ogg file must exist.
 */
package com.cyremex.callvault.services.recording

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.server.RecorderConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * An app call from an app switched off in the settings, and one whose caller is on the
 * skip list (applied to app calls), are not recorded; another app's call is, and its notification
 * names the app. Each look at the audio mode is the one the coordinator's watcher takes.
 */
@RunWith(RobolectricTestRunner::class)
class VoipAppRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val audio = app.getSystemService(AudioManager::class.java)!!

    @Test
    fun switchedOffAppsAndSkippedCallersAreNotRecordedAnotherAppsCallIsAndNamed() = RecordingRig(app).use { rig ->
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The recording notification is checked later, so posting must be allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        install("org.example.talk", "Talk", TALK)
        install("org.example.chat", "Chat", CHAT)
        AppPreferences(app).apply {
            isVoipRecordingEnabled = true
            // Chat is switched off for recording, so its calls must be passed over.
            voipExcludedPackages = setOf("org.example.chat")
            // The skip list is applied to app calls, in selected-numbers mode for incoming calls,
            // with one number on it.
            isVoipApplyIgnoredContactsEnabled = true
            ignoreContactsModeIncoming = AppPreferences.IgnoreContactsMode.SELECTED
            setIgnoredContactsIncoming(setOf("+15550100"))
        }
        // The recorder is connected up front, so the only thing that decides each call is the
        // rules.
        assertTrue(RecorderConnection.connect(app))
        try {
            call(CHAT)
            assertFalse("switched-off app", VoipRecordingCoordinator.recording)
            // The caller the server reports for Talk is written with spaces and a dash, yet must
            // still match the listed +15550100, so the comparison does not rest on the exact
            // formatting.
            rig.server.callNotifications["org.example.talk"] = "+1 555-0100"
            call(TALK)
            assertFalse("skipped caller", VoipRecordingCoordinator.recording)
            // Shows that the caller was looked up through the server's DUMP command for Talk's
            // package.
            assertTrue("DUMP voip_caller org.example.talk" in rig.server.commands)

            // A caller name that is not on the skip list, so this call must record.
            rig.server.callNotifications["org.example.talk"] = "Robin"
            call(TALK)
            assertTrue(VoipRecordingCoordinator.recording)
            // single() also asserts that exactly one notification was posted.
            val notification = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
            assertEquals(app.getString(R.string.voip_recording_title_named, "Talk"), notification.extras.getString(Notification.EXTRA_TITLE))
            // Waits until the whole WAV has been streamed, so the recording holds real audio
            // before the stop.
            assertTrue(rig.server.fileSent.await(20, TimeUnit.SECONDS))
            VoipRecordingCoordinator.stopByUser(app)
        } finally {
            // Runs even when an assertion fails: disarming and then feeding a normal mode keep a
            // failed run from leaving the coordinator mid-call.
            VoipRecordingCoordinator.disarm(app)
            VoipRecordingCoordinator.onMode(app, AudioManager.MODE_NORMAL, audio)
        }
        // Only the third call may have reached the recorder.
        assertEquals(1, rig.server.commands.count { it.startsWith("RECORD") })
        // One app-call file, over 1000 bytes, so it holds more than a bare header.
        assertTrue(rig.recordings("_voip.ogg").single().length() > 1000)
    }

    private fun install(pkg: String, label: String, uid: Int) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                this.uid = uid
            }
        })
        // Maps the uid back to its package, so a lookup by a recording's uid finds the app and its
        // label.
        pm.setPackagesForUid(uid, pkg)
    }

    /** A call in the app of [uid]: the mode falls back first, then the app takes it and the microphone. */
    private fun call(uid: Int) {
        audio.mode = AudioManager.MODE_NORMAL
        VoipRecordingCoordinator.onMode(app, audio.mode, audio)
        val format = AudioFormat.Builder().setSampleRate(48_000).build()
        // A voice-communication capture owned by uid, the microphone the app takes for its call.
        val mic = AudioRecordingConfiguration(uid, 1, MediaRecorder.AudioSource.VOICE_COMMUNICATION, format, format, -1, "")
        // The list is set without notifying callbacks, so the coordinator learns of it through the
        // onMode call that follows.
        shadowOf(audio).setActiveRecordingConfigurations(listOf(mic), false)
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        VoipRecordingCoordinator.onMode(app, audio.mode, audio)
    }

    private companion object {
        /**
         * Both uids lie in Android's app uid range, from 10000 upward.
         */
        const val TALK = 10_101
        const val CHAT = 10_102
    }
}
