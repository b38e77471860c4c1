/*
 * Runs WaveformDrawWorker through a test WorkManager with a SynchronousExecutor. A recording is
 * written into the LibraryFixture folder, catalogued and enqueued. The peaks the worker stores in
 * the transcripts database are decoded with Waveform.decode and compared with the known loud and
 * quiet parts of the audio. The first test puts AudioManager in call mode so the draw stays
 * queued, then restores normal mode and marks the delay as met through the test driver. Both
 * databases are shared across the process, so tearDown closes the fixture and the transcripts
 * database.
 */
package com.cyremex.callvault.data.waveform

import android.media.AudioManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.transcription.TestAudio
import com.cyremex.callvault.ui.screens.closeTranscriptDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A finished recording's waveform is drawn in the background, but not during a call. */
@RunWith(RobolectricTestRunner::class)
class WaveformDrawTest {
    private val fx = LibraryFixture()
    private val ctx = fx.context
    /**
     * The stamp-and-direction name that the catalog import recognises, here with a .wav extension.
     */
    private val name = "20250101_120000.000+0000_in_Alice.wav"

    @After
    fun tearDown() {
        fx.close()
        closeTranscriptDatabase()
    }

    /** The queue's job once it has run (its coroutine ends off the main thread). */
    private fun ran(attempts: Int): WorkInfo {
        // Polls up to 100 times, 50 ms apart, idling the main looper each round so posted work can
        // finish. It returns once the single unique work is not RUNNING and has run at least
        // attempts times; otherwise it fails after about five seconds.
        repeat(100) {
            val info = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("waveform_draws").get().single()
            if (info.state != WorkInfo.State.RUNNING && info.runAttemptCount >= attempts) return info
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        error("the drawing never ran")
    }

    @Test
    fun theDrawWaitsDuringACallAndStoresThePeaksAfter() = runBlocking {
        // With the SynchronousExecutor, enqueued work runs on the calling thread, so ran only has
        // to wait for the coroutine's end.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // A second of tone after a second of silence.
        TestAudio.wav(java.io.File(fx.folder, name), 16_000, 1, listOf(TestAudio.Part(1_000, 0), TestAudio.Part(1_000, 440)))
        RecordingCatalog.importIfEmpty(ctx) { RecordingsRepository.importRecordings(ctx) }
        val uri = RecordingCatalog.all(ctx).mapNotNull(RecordingsRepository::toItem).single().uri
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        // Call mode is set before enqueueing, so the first run has to leave the drawing undone.
        audio.mode = AudioManager.MODE_IN_CALL
        // Reads the peaks stored for this name at the moment it is called.
        val peaks = { runBlocking { TranscriptDatabase.get(ctx).noteDao().observeWaveform(name).first() } }

        WaveformDrawWorker.enqueue(ctx, name, uri)
        // After one attempt the work is back to ENQUEUED with no peaks saved, meaning it was
        // rescheduled rather than finished.
        val waiting = ran(1)
        assertEquals(WorkInfo.State.ENQUEUED, waiting.state)
        assertNull(peaks())

        audio.mode = AudioManager.MODE_NORMAL
        // The test driver marks the rescheduled work's delay as met, so it runs again at once, now
        // in normal mode.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setInitialDelayMet(waiting.id)
        assertEquals(WorkInfo.State.SUCCEEDED, ran(2).state)
        val drawn = Waveform.decode(peaks()!!)
        // The decoded peaks always have Waveform.BUCKETS entries, whatever the recording's length.
        assertEquals(Waveform.BUCKETS, drawn.size)
        // Silent first half, loud second half.
        assertTrue(drawn.take(100).all { it < 0.05f } && drawn.takeLast(100).all { it > 0.2f })
    }

    @Test
    fun anOpusRecordingsPeaksFollowItsLoudAndQuietParts() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val ogg = "20250101_120000.000+0000_in_Bob.ogg"
        // Quiet, loud, quiet: a second each.
        TestAudio.ogg(java.io.File(fx.folder, ogg), listOf(TestAudio.Part(1_000, 0), TestAudio.Part(1_000, 440), TestAudio.Part(1_000, 0)))
        RecordingCatalog.importIfEmpty(ctx) { RecordingsRepository.importRecordings(ctx) }
        WaveformDrawWorker.enqueue(ctx, ogg, RecordingCatalog.all(ctx).mapNotNull(RecordingsRepository::toItem).single().uri)
        // The audio mode stays at its default here, so a single run is enough to succeed.
        assertEquals(WorkInfo.State.SUCCEEDED, ran(1).state)
        val drawn = Waveform.decode(TranscriptDatabase.get(ctx).noteDao().observeWaveform(ogg).first()!!)
        // Only the quiet start, a slice of the loud middle and the quiet end are checked, leaving
        // the buckets near the joins unchecked; the joined bucket values serve as the failure
        // message.
        assertTrue(drawn.joinToString(), drawn.take(70).all { it < 0.05f } && drawn.slice(90 until 150).all { it > 0.2f } && drawn.takeLast(70).all { it < 0.05f })
    }
}
