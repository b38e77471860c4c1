package com.cyremex.callvault.transcription.cloud

import android.app.Application
import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.stubs.StandInAndroidKeyStore
import com.cyremex.callvault.stubs.StandInTranscriptionServer
import com.cyremex.callvault.transcription.TestAudio
import com.cyremex.callvault.transcription.TranscriptSegment
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The cloud path against the stand-in transcription server (stubs/) as the custom service, and the
 * saved key through the stand-in Android keystore.
 */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class CloudTranscriptionTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInTranscriptionServer(KEY)

    @After
    fun stop() = server.close()

    @Test
    fun keyIsSavedEncryptedAndReadBack() {
        StandInAndroidKeyStore.install()
        CloudKeyStore(app)[TranscriptionService.GROQ] = " gsk-typed-key "

        val stored = app.getSharedPreferences(CloudKeyStore.FILE_NAME, Context.MODE_PRIVATE).all.values.single() as String
        assertFalse(String(Base64.decode(stored, Base64.NO_WRAP), Charsets.ISO_8859_1).contains("gsk-typed-key"))
        assertEquals("gsk-typed-key", CloudKeyStore(app).get(TranscriptionService.GROQ))
    }

    @Test
    fun transcribingUploadsTheAudioAndReturnsTheSegmentsTheServerFound() {
        val endpoint = requireNotNull(CloudEndpoint.resolve(TranscriptionService.CUSTOM, server.baseUrl, "whisper-1"))
        val wav = TestAudio.wav(
            File(app.cacheDir, "call.wav"), 16_000, 1,
            listOf(TestAudio.Part(500, 0), TestAudio.Part(1_000, 440), TestAudio.Part(700, 0), TestAudio.Part(400, 300), TestAudio.Part(400, 0)),
        ).readBytes()

        val segments = CloudTranscriptionClient().transcribe(endpoint, KEY, wav, "en")

        assertEquals(listOf(500L to 1_500L, 2_200L to 2_600L), segments.map { it.startMs to it.endMs })
        assertEquals(TranscriptSegment(500, 1_500, "Sound 1, 1.00 s, -12 dBFS."), segments.first())
        val upload = server.uploads.single()
        assertArrayEquals(wav, upload.audio)
        assertEquals(mapOf("model" to "whisper-1", "language" to "en", "response_format" to "verbose_json"), upload.fields - setOf("temperature", "timestamp_granularities[]"))
    }

    private companion object {
        const val KEY = "sk-local-test"
    }
}
