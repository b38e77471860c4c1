/*
 * Starts a local release feed as a Python process, points the app's update feed preference at it,
 * and checks when the update check posts a notice. Each check re-runs Application.onCreate to
 * queue the unique "update_check" work, releases its constraints and waits for it to finish.
 * Between checks, publish changes the feed's tag with an HTTP PUT. One test therefore walks
 * through an equal version, a newer one, and the newer one found again.
 */
package com.cyremex.callvault.system.updates

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.BuildConfig
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.services.recording.RecordingRig
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs the update check that the app's start queues against the stand-in release feed (stubs/release_feed.py). */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class UpdateCheckWorkerTest {

    private lateinit var feed: Process
    private lateinit var feedUrl: String

    @Before
    fun startFeed() {
        // Needs python3 on the path, and a working directory where the relative script path
        // resolves.
        feed = ProcessBuilder("python3", "stubs/release_feed.py").start()
        // The script's first output line carries the feed address after " on ". readLine blocks
        // until that line is printed.
        feedUrl = feed.inputStream.bufferedReader().readLine().substringAfter(" on ")
    }

    @After
    fun stopFeed() {
        feed.destroy()
    }

    @Test
    fun aNewerReleaseIsAnnouncedOnceAndAnEqualOneNotAtAll() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Posting notifications needs this runtime permission on the SDK 35 configured above.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val prefs = AppPreferences(app)
        prefs.updateFeedUrl = feedUrl
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Only the update channel counts: another part of the app may post on its own.
        fun updates() = shadowOf(manager).allNotifications.count { it.channelId == "updates" }

        // Publishing the app's own version name is an equal release, so no notice is posted and no
        // tag is stored.
        publish(BuildConfig.VERSION_NAME)
        check(app)
        assertEquals(0, updates())
        assertNull(prefs.availableUpdateTag)

        // A tag above the app's own version, which must be announced and stored as the available
        // update.
        publish("v99.0.0")
        check(app)
        assertEquals(1, updates())
        assertEquals("v99.0.0", prefs.availableUpdateTag)

        // The same release found again is not announced a second time.
        manager.cancelAll()
        check(app)
        assertEquals(0, updates())
    }

    /** A start of the app, and the check it queues run once the network is there. */
    private fun check(app: Application) {
        // Calling onCreate again repeats what a start of the app queues.
        app.onCreate()
        val work = WorkManager.getInstance(app)
        // single() requires exactly one job under the unique name, even after repeated starts.
        val id = work.getWorkInfosForUniqueWork("update_check").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // assertTrue fails if RecordingRig.waitFor gives up before the work finishes.
        assertTrue(RecordingRig.waitFor { work.getWorkInfoById(id).get()!!.state.isFinished })
    }

    private fun publish(tag: String) {
        val put = URL(feedUrl).openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        // The body is a JSON object whose tag_name is the given tag.
        put.outputStream.use { it.write("""{"tag_name": "$tag"}""".toByteArray()) }
        // The feed answers 204 No Content once it has taken the new tag.
        assertEquals(204, put.responseCode)
        put.disconnect()
    }
}
