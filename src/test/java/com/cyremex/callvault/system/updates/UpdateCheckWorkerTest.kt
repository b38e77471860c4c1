package com.cyremex.callvault.system.updates

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestListenableWorkerBuilder
import com.cyremex.callvault.BuildConfig
import com.cyremex.callvault.data.AppPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs the update check against the stand-in release feed (stubs/release_feed.py). */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class UpdateCheckWorkerTest {

    private lateinit var feed: Process
    private lateinit var feedUrl: String

    @Before
    fun startFeed() {
        feed = ProcessBuilder("python3", "stubs/release_feed.py").start()
        feedUrl = feed.inputStream.bufferedReader().readLine().substringAfter(" on ")
    }

    @After
    fun stopFeed() {
        feed.destroy()
    }

    @Test
    fun aNewerReleaseIsAnnouncedOnceAndAnEqualOneNotAtAll() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val prefs = AppPreferences(app)
        prefs.updateFeedUrl = feedUrl
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Only the update channel counts: another part of the app may post on its own.
        fun updates() = shadowOf(manager).allNotifications.count { it.channelId == "updates" }

        publish(BuildConfig.VERSION_NAME)
        check(app)
        assertEquals(0, updates())
        assertNull(prefs.availableUpdateTag)

        publish("v99.0.0")
        check(app)
        assertEquals(1, updates())
        assertEquals("v99.0.0", prefs.availableUpdateTag)

        // The same release found again is not announced a second time.
        manager.cancelAll()
        check(app)
        assertEquals(0, updates())
    }

    private fun check(app: Application) = runBlocking {
        TestListenableWorkerBuilder<UpdateCheckWorker>(app).build().doWork()
    }

    private fun publish(tag: String) {
        val put = URL(feedUrl).openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.outputStream.use { it.write("""{"tag_name": "$tag"}""".toByteArray()) }
        assertEquals(204, put.responseCode)
        put.disconnect()
    }
}
