/*
 * Runs the cloud transcription path under Robolectric. One test saves a key through CloudKeyStore
 * and checks that the preferences file never holds it as plain text. The other test points the
 * custom service at StandInTranscriptionServer, registers a generated WAV as a recording and runs
 * the transcription work. It then checks both what the server received and the segments that were
 * saved. StandInAndroidKeyStore is installed before each test, and stop() closes the server and
 * both Room singletons after each one, so no open database or server carries over to a later test.
 */
package com.cyremex.callvault.transcription.cloud

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.recordings.db.RecordingEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.stubs.StandInAndroidKeyStore
import com.cyremex.callvault.stubs.StandInTranscriptionServer
import com.cyremex.callvault.transcription.TestAudio
import com.cyremex.callvault.transcription.TranscriptionScheduler
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The cloud path against the stand-in transcription server (stubs/) as the custom service, with the
 * key kept through the stand-in Android keystore.
 */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class CloudTranscriptionTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The server is built with KEY, the same key the upload test saves; CloudServiceSettingsTest
     * shows that a different key is refused.
     */
    private val server = StandInTranscriptionServer(KEY)

    @Before
    fun keystore() = StandInAndroidKeyStore.install()

    @After
    fun stop() {
        server.close()
        for (db in listOf(TranscriptDatabase::class.java, RecordingDatabase::class.java)) {
            // Each database keeps its instance in a static field, read here with a null receiver.
            // Closing it and setting the field to null leaves no closed database in the field for
            // a later test in the same process.
            val field = db.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as androidx.room.RoomDatabase?)?.close()
            field.set(null, null)
        }
    }

    @Test
    fun keyIsSavedEncryptedAndReadBack() {
        // The key is written with spaces around it; the read-back below expects it trimmed.
        CloudKeyStore(app)[TranscriptionService.GROQ] = " gsk-typed-key "

        // single() also fails the test if the key store wrote anything other than exactly one
        // entry.
        val stored = app.getSharedPreferences(CloudKeyStore.FILE_NAME, Context.MODE_PRIVATE).all.values.single() as String
        // ISO_8859_1 maps every byte to one character, so any stored bytes decode, and the plain
        // key would show as a substring if it had been stored unencrypted.
        assertFalse(String(Base64.decode(stored, Base64.NO_WRAP), Charsets.ISO_8859_1).contains("gsk-typed-key"))
        assertEquals("gsk-typed-key", CloudKeyStore(app).get(TranscriptionService.GROQ))
    }

    @Test
    fun aRecordingIsUploadedAndTheSegmentsTheServerFoundAreStored() = runBlocking {
        // A real single-thread executor runs the worker off the test thread, which is why awaitRun
        // idles the main looper while it waits.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
        )
        // Service, address, model and consent are all set before the work runs, in the same way
        // the settings rows set them.
        AppPreferences(app).apply {
            transcriptionService = TranscriptionService.CUSTOM
            transcriptionCustomBaseUrl = server.baseUrl
            transcriptionCustomModel = "whisper-1"
            recordCloudConsent(TranscriptionService.CUSTOM)
        }
        CloudKeyStore(app)[TranscriptionService.CUSTOM] = KEY
        val name = "20250101_120000.000_+15550100.wav"
        // Adding up each Part's first value along the file gives 0 to 500, 500 to 1 500, 1 500 to
        // 2 200, 2 200 to 2 600 and 2 600 to 3 000. The two parts with a nonzero second value are
        // the segments expected below.
        val file = TestAudio.wav(
            File(app.cacheDir, name), 16_000, 1,
            listOf(TestAudio.Part(500, 0), TestAudio.Part(1_000, 440), TestAudio.Part(700, 0), TestAudio.Part(400, 300), TestAudio.Part(400, 0)),
        )
        // The file name is the key shared by the recording row, the scheduled work and the
        // transcript lookups below.
        RecordingDatabase.get(app).recordingDao().upsert(RecordingEntry(name, localUri = Uri.fromFile(file).toString()))

        TranscriptionScheduler.runNow(app, name, language = "en", retry = false, service = null)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitRun().state)

        val upload = server.uploads.single()
        // The upload must be the file byte for byte.
        assertArrayEquals(file.readBytes(), upload.audio)
        assertEquals("en", upload.fields["language"])
        val dao = TranscriptDatabase.get(app).transcriptDao()
        assertEquals(TranscriptState.DONE, dao.findTranscript(name)!!.state)
        // Stored segments keep the times and text given back: 1.00 s for the part from 500 to 1
        // 500 ms, and 0.40 s for the one from 2 200 to 2 600 ms.
        assertEquals(
            listOf(Triple(500L, 1_500L, "Sound 1, 1.00 s, -12 dBFS."), Triple(2_200L, 2_600L, "Sound 2, 0.40 s, -12 dBFS.")),
            dao.segmentsFor(name).map { Triple(it.startMs, it.endMs, it.text) },
        )
    }

    /**
     * Polls the NOW_WORK unique work up to 500 times, 20 ms apart (about 10 s plus idling), and
     * returns its latest WorkInfo once that reaches a finished state.
     */
    private fun awaitRun(): WorkInfo {
        fun last() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TranscriptionScheduler.NOW_WORK).get().lastOrNull()
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // The test WorkManager never meets constraints by itself, so enqueued work is marked
            // as having them met through the test driver.
            last()?.takeIf { it.state == WorkInfo.State.ENQUEUED }
                ?.let { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
            last()?.takeIf { it.state.isFinished }?.let { return it }
            Thread.sleep(20)
        }
        error("The transcription work did not finish")
    }

    private companion object {
        const val KEY = "sk-local-test"
    }
}
