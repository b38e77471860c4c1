/*
 * Feeds each emitted peaks array into a Compose produceState value and, when the array is empty,
 * enqueues the waveform draw worker for the clip's uri, guarded by a shared BooleanRef.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context

import androidx.compose.runtime.ProduceStateScope

import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.waveform.WaveformDrawWorker

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Collector that surfaces cached clip peaks and enqueues a draw on a miss. */
internal class ClipPeaksCollector(
    private val scope: androidx.compose.runtime.ProduceStateScope<FloatArray>,
    private val queued: Ref.BooleanRef,
    private val context: Context,
    private val displayName: String,
    private val clipItem: RecordingsRepository.RecordingItem,
) : FlowCollector<FloatArray> {
    override suspend fun emit(value: FloatArray) {
        // The value is set before the check, so an empty array reaches the UI even while a draw is
        // pending.
        scope.value = value
        if (value.isEmpty() && !queued.element) {
            // The flag is set before enqueueing, so later empty emissions through the same Ref
            // skip the enqueue.
            queued.element = true
            WaveformDrawWorker.enqueue(context, displayName, clipItem.uri)
        }
    }
}
