/*
 * Runs local transcription end to end under Robolectric on generated WAV and Ogg Opus recordings
 * entered in the recordings database. Each test queues a run through TranscriptionScheduler and
 * waits on the newest job in the unique now queue. It then reads the transcript state and segments
 * from the transcript database, and the titles of posted notifications. The engine in use turns
 * the tone groups in the audio into the words "low" and "mid high". WorkManager uses one
 * background thread, and the helpers keep idling the main looper so the work's callbacks are
 * delivered.
 */
package com.cyremex.callvault.transcription

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.TranscriptionMode
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.recordings.db.RecordingEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.transcription.TestAudio.Part
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * The on-device pipeline end to end: scheduler, worker, runner, engine (over the whispercv
 * stand-in in stubs/), decoder, storage and notices, on WAV recordings in the catalog.
 */
@RunWith(RobolectricTestRunner::class)
class LocalTranscriptionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // A single background thread runs the work, so the tests wait with waitUntil instead of
        // reading results right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
        )
        // Each test starts with a model file installed and selected.
        installStandInModel(context)
    }

    @After
    fun closeDatabases() {
        for (db in listOf(TranscriptDatabase::class.java, RecordingDatabase::class.java)) {
            // Both databases keep a private static instance. Closing it and setting it to null
            // makes the next test open fresh databases.
            val field = db.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as androidx.room.RoomDatabase?)?.close()
            field.set(null, null)
        }
    }

    /**
     * Writes the audio into the cache dir, as Opus for .ogg names and as 16 kHz mono WAV
     * otherwise, then catalogues it under its file URI.
     */
    private fun catalogue(name: String, parts: List<Part>): String = runBlocking {
        val file = if (name.endsWith(".ogg")) TestAudio.ogg(File(context.cacheDir, name), parts)
            else TestAudio.wav(File(context.cacheDir, name), 16_000, 1, parts)
        RecordingDatabase.get(context).recordingDao()
            .upsert(RecordingEntry(name, localUri = Uri.fromFile(file).toString()))
        name
    }

    /**
     * Releases the newest job's constraints if it is still enqueued, waits until it finishes, and
     * returns its info.
     */
    private fun awaitNowQueue(): WorkInfo {
        val work = WorkManager.getInstance(context)
        fun last() = work.getWorkInfosForUniqueWork(TranscriptionScheduler.NOW_WORK).get().lastOrNull()
        // After-call runs wait for the charger; the test driver says it is there.
        last()?.takeIf { it.state == WorkInfo.State.ENQUEUED }
            ?.let { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        // Finished covers success, failure and cancellation; the callers check which one.
        waitUntil("the transcription work has finished") { last()?.state?.isFinished == true }
        return last()!!
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // 500 rounds with a 20 ms sleep each, about 10 s plus the time the checks take.
        repeat(500) {
            // Work callbacks are posted to the main looper, which the test thread holds.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        // error throws IllegalStateException with the name of the condition that never held.
        error("timed out waiting until $what")
    }

    /**
     * Reads each posted notification's android.title extra. toString turns a missing title into
     * "null".
     */
    private fun notificationTitles() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getCharSequence("android.title").toString() }

    @Test
    fun afterCallRunStoresSegmentsTimedFromTheAudioAndSaysSo() = runBlocking {
        // Set before the call below, whose name says it acts only when this mode is on.
        AppPreferences(context).transcriptionMode = TranscriptionMode.AFTER_EACH_CALL
        // Two "sentences": a low word, then after a pause a mid word and a high word with a short gap.
        val name = catalogue(
            "20250101_120000.000_+15550100.wav",
            listOf(Part(500, 0), Part(1200, 300), Part(800, 0), Part(600, 800), Part(100, 0), Part(500, 2000), Part(1000, 0)),
        )
        TranscriptionScheduler.transcribeAfterCallIfEnabled(context, name)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitNowQueue().state)

        val dao = TranscriptDatabase.get(context).transcriptDao()
        assertEquals(TranscriptState.DONE, dao.findTranscript(name)!!.state)
        val segments = dao.segmentsFor(name)
        assertEquals(listOf("low", "mid high"), segments.map { it.text })
        // From the parts: 300 Hz runs 500 to 1,700 ms, silence to 2,500, 800 Hz to 3,100, a 100 ms
        // gap, then 2000 Hz to 3,700. That gives segments of 500–1,700 and 2,500–3,700.
        val expected = listOf(500L to 1700L, 2500L to 3700L)
        segments.zip(expected).forEach { (s, e) ->
            assertTrue("$s", abs(s.startMs - e.first) <= 40 && abs(s.endMs - e.second) <= 40)
        }
        // Exactly one notification is expected, the ready notice.
        assertEquals(listOf("Transcript ready"), notificationTitles())
    }

    @Test
    fun anOpusRecordingIsTranscribedFromItsSound() = runBlocking {
        // The same parts as the WAV test, here encoded to Opus, must give the same words.
        val name = catalogue(
            "20250101_130000.000_+15550100.ogg",
            listOf(Part(500, 0), Part(1200, 300), Part(800, 0), Part(600, 800), Part(100, 0), Part(500, 2000), Part(1000, 0)),
        )
        TranscriptionScheduler.runNow(context, name, language = null, retry = false, service = null)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitNowQueue().state)
        assertEquals(listOf("low", "mid high"), TranscriptDatabase.get(context).transcriptDao().segmentsFor(name).map { it.text })
    }

    @Test
    fun stoppingARunStopsIt() = runBlocking {
        // 60 repeats of 0.7 s at 500 Hz and 0.3 s of silence make a 60 s file, long enough to
        // catch the run part-way.
        val name = catalogue("long.wav", List(60) { listOf(Part(700, 500), Part(300, 0)) }.flatten())
        TranscriptionScheduler.runNow(context, name, language = null, retry = false, service = null)
        // Waits until progress is between 1 and 90 percent, so the stop lands mid-run.
        waitUntil("the engine is part-way") { TranscriptionEngine.progressPercent() in 1..90 }

        TranscriptionScheduler.stopNow(context)
        assertEquals(WorkInfo.State.CANCELLED, awaitNowQueue().state)
        waitUntil("the engine has stopped") { !TranscriptionEngine.isRunning() }
        // A stopped run is recorded as FAILED, and the next assertion checks that no segments were
        // kept.
        waitUntil("the run is marked stopped") {
            runBlocking { TranscriptDatabase.get(context).transcriptDao().findTranscript(name)!!.state } == TranscriptState.FAILED
        }
        assertEquals(emptyList<Any>(), TranscriptDatabase.get(context).transcriptDao().segmentsFor(name))
    }

    @Test
    fun aFailedRunIsMarkedAndGivesTheFailedNotice() = runBlocking {
        AppPreferences(context).transcriptionMode = TranscriptionMode.AFTER_EACH_CALL
        val name = "broken.m4a"
        // Text that is not audio, so the run cannot decode it.
        File(context.cacheDir, name).writeText("not audio")
        RecordingDatabase.get(context).recordingDao()
            .upsert(RecordingEntry(name, localUri = Uri.fromFile(File(context.cacheDir, name)).toString()))
        TranscriptionScheduler.transcribeAfterCallIfEnabled(context, name)
        // The job's end state is not asserted; the failure is checked through the transcript row
        // and the notice.
        awaitNowQueue()

        assertEquals(TranscriptState.FAILED, TranscriptDatabase.get(context).transcriptDao().findTranscript(name)!!.state)
        assertEquals(listOf("Transcription failed"), notificationTitles())
    }
}
