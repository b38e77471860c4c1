/*
 * Checks that AudioDecoder reads a generated 48 kHz stereo WAV and reports its length. It also
 * checks that a middle range is decoded to 16 kHz mono, starting at the asked time. The file is 1
 * s of silence, 1 s of a 440 Hz tone and 1 s of silence, so the tone's place in the decoded range
 * can be checked by loudness.
 */
package com.cyremex.callvault.transcription

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.transcription.TestAudio.Part
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class AudioDecoderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Root mean square of the samples from index from up to, but not including, to.
     */
    private fun rms(audio: FloatArray, from: Int, to: Int) =
        sqrt((from until to).sumOf { audio[it].toDouble() * audio[it] } / (to - from))

    @Test
    fun stereoWavRangeComesBackAs16kMonoFromTheAskedStart() {
        val file = TestAudio.wav(
            File(context.cacheDir, "call.wav"), 48_000, 2,
            listOf(Part(1000, 0), Part(1000, 440), Part(1000, 0)),
        )
        val uri = Uri.fromFile(file)
        assertEquals(3000L, AudioDecoder.durationMs(context, uri))

        var seen = ""
        // Asks for 500 to 2,500 ms. The callback records what the decoder reports it read, and the
        // trailing lambda always answers false.
        val range = AudioDecoder.decodeRange(context, uri, 500L, 2500L, { _, samples, rate, channels, start ->
            seen = "$samples samples at $rate Hz, $channels channels, from $start ms"
        }) { false }
        assertEquals(500L, range.startMs)
        // 2,000 ms at 16,000 samples per second is 32,000 mono samples.
        assertEquals(32_000, range.audio.size)
        // The source side is 2 s at 48 kHz in two channels: 48,000 × 2 × 2 = 192,000 interleaved
        // samples.
        assertEquals("192000 samples at 48000 Hz, 2 channels, from 500 ms", seen)
        // The tone fills 0.5 s to 1.5 s of the range, and only that.
        assertTrue(rms(range.audio, 0, 7_900) < 0.001)
        assertTrue(rms(range.audio, 8_100, 23_900) > 0.2)
        assertTrue(rms(range.audio, 24_100, 32_000) < 0.001)
    }
}
