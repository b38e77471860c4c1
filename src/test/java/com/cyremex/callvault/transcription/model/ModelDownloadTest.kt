package com.cyremex.callvault.transcription.model

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.stubs.ModelFileServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(500) {
            // Work callbacks are posted to the main looper, which the test thread holds.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        error("timed out waiting until $what")
    }

    @Test
    fun downloadIsCancelledResumedAndDeleted(): Unit = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
        )
        // The file this run makes, served by the stand-in host in stubs/ at 64 KiB per 20 ms.
        val served = File(context.cacheDir, "served").apply { mkdirs() }
        val bytes = Random(7).nextBytes(3 * 1024 * 1024)
        File(served, "ggml-test.bin").writeBytes(bytes)
        val model = object : DownloadableModel {
            override val id = "test"
            override val fileName = "ggml-test.bin"
            override val url = "https://huggingface.co/example/resolve/main/ggml-test.bin"
            override val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            override val sizeBytes = bytes.size.toLong()
        }
        ModelFileServer(served, pauseMs = 20).use { server ->
            System.setProperty(ModelDownloadWorker.MIRROR_PROPERTY, server.url)
            val work = WorkManager.getInstance(context)
            val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
            fun info() = work.getWorkInfosForUniqueWork(ModelDownloadWorker.workNameFor(model)).get().last()

            ModelDownloadWorker.enqueue(context, model, DownloadNetwork.WIFI_ONLY)
            driver.setAllConstraintsMet(info().id)
            waitUntil("part of the model is in") { ModelRepository.partialBytes(context, model) > 0 }
            ModelDownloadWorker.cancel(context, model)
            waitUntil("the download has stopped") { info().state == WorkInfo.State.CANCELLED }
            val kept = ModelRepository.partialBytes(context, model)
            assertTrue(kept in 1 until model.sizeBytes)
            assertFalse(ModelRepository.isInstalled(context, model))

            ModelDownloadWorker.enqueue(context, model, DownloadNetwork.ANY)
            driver.setAllConstraintsMet(info().id)
            waitUntil("the download has finished") { info().state.isFinished }
            assertEquals(WorkInfo.State.SUCCEEDED, info().state)
            assertTrue(server.ranges.last().startsWith("bytes="))
            assertTrue(ModelRepository.pathFor(context, model)!!.readBytes().contentEquals(bytes))

            ModelRepository.delete(context, model)
            assertFalse(ModelRepository.isInstalled(context, model))
            assertEquals(0L, ModelRepository.partialBytes(context, model))
            System.clearProperty(ModelDownloadWorker.MIRROR_PROPERTY)
        }
    }

    @Test
    fun mobileDataAsksFirstAndWifiQueuesAtOnce() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        assertEquals(DownloadNetworkChoice.Decision.ASK, DownloadNetworkChoice.current(context))
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        assertEquals(DownloadNetworkChoice.Decision.QUEUE_UNMETERED, DownloadNetworkChoice.current(context))
    }
}
