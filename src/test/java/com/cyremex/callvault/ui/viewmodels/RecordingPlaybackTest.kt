/*
 * Tests RecordingPlaybackController under Robolectric, with ShadowMediaPlayer given one 60-second
 * file and one file whose opening throws. The test drives play, seek, skip, pause and speed, then
 * checks the exposed state and the disc action that ListPlayback derives from it. The main looper
 * is idled by hand, so asynchronous work only lands at each idle call.
 */
package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.ui.common.ListPlayback
import com.cyremex.callvault.ui.viewmodels.RecordingPlaybackController.Phase
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RecordingPlaybackTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val scope = MainScope()
    private val call = Uri.parse("content://recordings/call.ogg")
    private val gone = Uri.parse("content://recordings/gone.ogg")

    /**
     * Cancels the scope handed to the controller so its coroutines stop with the test.
     */
    @After
    fun tearDown() = scope.cancel()

    /**
     * Advances the paused main looper's clock by ms and runs the tasks due by then; with 0 it runs
     * only those already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aRowPlaysSkipsPausesAndAFileThatCannotOpenEndsInError() {
        // Sets a duration of 60,000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, call), ShadowMediaPlayer.MediaInfo(60_000, 0))
        ShadowMediaPlayer.addException(DataSource.toDataSource(ctx, gone), IOException("deleted"))
        val player = RecordingPlaybackController(ctx, scope)

        player.play(call)
        idle()
        assertEquals(Phase.PLAYING, player.state.value.phase)
        assertEquals(60_000L, player.state.value.durationMs)
        assertEquals(ListPlayback.DiscAction.PAUSE, ListPlayback.discAction(true, player.state.value.phase))

        // The ticker follows the player while it plays.
        idle(3_000)
        // Three seconds are idled but only 2,000 ms are asserted, which leaves room for the
        // ticker's step.
        assertTrue(player.state.value.positionMs >= 2_000)

        player.seekTo(50_000)
        player.skip(20_000)
        // 50,000 + 20,000 = 70,000, which is clamped to the 60,000 ms duration.
        assertEquals(60_000L, player.state.value.positionMs)
        player.pause()
        assertEquals(Phase.PAUSED, player.state.value.phase)
        assertEquals(ListPlayback.DiscAction.RESUME, ListPlayback.discAction(true, Phase.PAUSED))
        player.cycleSpeed()
        assertEquals(1.25f, player.state.value.speed)

        // Another recording replaces the loaded one; one that cannot be opened ends in ERROR.
        player.play(gone)
        idle()
        assertEquals(gone, player.state.value.activeUri)
        assertEquals(Phase.ERROR, player.state.value.phase)
        assertEquals(ListPlayback.DiscAction.PLAY, ListPlayback.discAction(false, Phase.ERROR))
    }
}
