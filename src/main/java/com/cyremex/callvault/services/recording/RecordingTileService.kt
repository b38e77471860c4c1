package com.cyremex.callvault.services.recording

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState

/**
 * Quick Settings tile that mirrors the master Recording switch: the tap
 * flips the state and runs [RecordingSwitch] with it.
 */
class RecordingTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        render(AppPreferences(this).recordingState)
    }

    override fun onClick() {
        super.onClick()

        // Flip the state and show the new one right away.
        val next =
            when (AppPreferences(this).recordingState) {
                // The current state comes from preferences, not from the tile, so the tile cannot
                // drift from the stored switch.
                RecordingState.ACTIVE -> RecordingState.STOPPED
                RecordingState.STOPPED -> RecordingState.ACTIVE
            }
        // The tile shows the new state before apply has stored or acted on it.
        render(next)

        // RecordingSwitch.apply may wait on the recorder, so it must not run
        // on the click thread.
        val app = applicationContext
        Thread({ RecordingSwitch.apply(app, next) }, "cv-tile-apply").apply {
            isDaemon = true
            start()
        }
    }

    private fun render(state: RecordingState) {
        // qsTile is null while the tile is not bound, and then nothing is drawn.
        val tile = qsTile ?: return
        tile.state = if (state == RecordingState.ACTIVE) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.app_name)
        tile.subtitle =
            getString(
                when (state) {
                    RecordingState.ACTIVE -> R.string.tile_recording_on
                    RecordingState.STOPPED -> R.string.tile_recording_stopped
                },
            )
        tile.icon = Icon.createWithResource(this, R.drawable.ic_mic)
        tile.updateTile()
    }
}
