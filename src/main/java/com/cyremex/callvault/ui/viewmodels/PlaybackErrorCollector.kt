/*
 * When playback fails, asks the view model to prune the failing recording if it is missing, once
 * per URI.
 */
package com.cyremex.callvault.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackErrorCollector<T>(private val viewModel: HomeViewModel) :
    FlowCollector<RecordingPlaybackController.PlaybackState> {
    override suspend fun emit(value: RecordingPlaybackController.PlaybackState) {
        val uri = value.activeUri
        if (value.phase == RecordingPlaybackController.Phase.ERROR && uri != null) {
            // Repeated ERROR states for the same URI are skipped.
            if (uri != viewModel.lastHandledErrorUri) {
                viewModel.lastHandledErrorUri = uri
                viewModel.pruneIfMissing(uri)
            }
        } else {
            // Any other state forgets the URI, so a later error on it is handled again.
            viewModel.lastHandledErrorUri = null
        }
    }
}
