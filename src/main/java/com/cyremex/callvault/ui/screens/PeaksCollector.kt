package com.cyremex.callvault.ui.screens

import android.content.Context

import androidx.compose.runtime.ProduceStateScope

import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.waveform.WaveformDrawWorker

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Collector that surfaces cached peaks and enqueues the draw worker for a miss. */
internal class PeaksCollector(
    private val scope: androidx.compose.runtime.ProduceStateScope<FloatArray>,
    private val queued: Ref.BooleanRef,
    private val context: Context,
    private val displayName: String,
    private val openItem: RecordingsRepository.RecordingItem,
) : FlowCollector<FloatArray> {
    override suspend fun emit(value: FloatArray) {
        // The value is published before the check, so an empty array still reaches the UI while
        // the worker is queued.
        scope.value = value
        // Empty means no cache yet; enqueue the draw worker only once.
        if (value.isEmpty() && !queued.element) {
            // Set before enqueueing, and shared through the Ref, so later empty emissions do not
            // enqueue again.
            queued.element = true
            WaveformDrawWorker.enqueue(context, displayName, openItem.uri)
        }
    }
}
