package com.cyremex.callvault.transcription

import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.transcription.model.TranscriptionModel

/**
 * What a run of [model] costs on this device: the load time and real-time factor measured and
 * stored in these preferences, or the model's own seed figures until a run has been measured.
 *
 * Kept beside the transcription code rather than in [AppPreferences], so the preferences build
 * without the model catalogue.
 */
fun AppPreferences.getRunCost(model: TranscriptionModel): TranscriptionEstimate.RunCost =
    TranscriptionEstimate.RunCost(
        measuredLoadMs(model.id) ?: model.seedLoadMs,
        measuredRtf(model.id) ?: model.realTimeFactor,
    )
