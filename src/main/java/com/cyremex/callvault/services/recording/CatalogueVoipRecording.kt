package com.cyremex.callvault.services.recording

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.documentfile.provider.DocumentFile
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.health.CallOutcome
import com.cyremex.callvault.data.health.CallOutcomes
import com.cyremex.callvault.data.health.SetupFingerprint
import com.cyremex.callvault.data.health.SetupHealthStore
import com.cyremex.callvault.data.health.record
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.FlagRepository
import com.cyremex.callvault.data.transcripts.SpeakerTurnsRepository
import com.cyremex.callvault.data.waveform.WaveformDrawWorker
import com.cyremex.callvault.services.recording.aftercall.AfterCallDecision
import com.cyremex.callvault.system.diagnostics.CallEndLog
import com.cyremex.callvault.system.interop.MetadataSidecar
import com.cyremex.callvault.system.storage.MinDurationPolicy
import com.cyremex.callvault.system.storage.SafHelper
import com.cyremex.callvault.system.storage.StorageRouter
import com.cyremex.callvault.transcription.AudioDecoder
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.utils.AppLogger

private const val LOG_TAG = "CV:VoipRec"

/**
 * Catalogues a finished VoIP recording: discards it when it is shorter than the configured
 * minimum, otherwise writes the catalogue row, the pending flags, the speaker turns and the
 * metadata sidecar, then schedules transcription, waveform drawing, the setup-health write
 * and storage routing.
 *
 * The [CallEndLog] breadcrumbs are written even when the file size is unknown; only the
 * setup-health write needs a non-negative size. Any failure is logged, not thrown.
 */
@Suppress("LongParameterList")
internal suspend fun catalogueVoipRecording(
    context: Context,
    safUri: Uri,
    name: String,
    farHeard: Boolean,
) {
    try {
        // The size is read once, before any discard, and the same value feeds the catalogue row,
        // the breadcrumbs and the setup-health outcome.
        val sizeBytes = SafHelper.fileSize(context, safUri)

        // Recordings shorter than the configured minimum are discarded before any hold or
        // catalogue row is created.
        val minDurationSeconds = AppPreferences(context).minDurationSeconds
        // A minimum of zero or below turns the length check off, so no audio is decoded to find
        // the duration.
        if (minDurationSeconds > 0) {
            CallEndLog.record(context, CallEndLog.probeStart("VoIP", name))
            // Elapsed time uses the monotonic clock, so a wall-clock change during decoding cannot
            // skew the probe time.
            val probeStartedAt = SystemClock.elapsedRealtime()
            val durationMs = AudioDecoder.durationMs(context, safUri)
            CallEndLog.record(
                context,
                CallEndLog.probeEnd(
                    "VoIP",
                    name,
                    SystemClock.elapsedRealtime() - probeStartedAt,
                    durationMs,
                ),
            )
            if (MinDurationPolicy.shouldDiscard(durationMs, minDurationSeconds)) {
                AppLogger.i(
                    LOG_TAG,
                    "Discarding VoIP '$name': ${durationMs}ms is under the ${minDurationSeconds}s minimum.",
                )
                SafHelper.deleteDocument(
                    DocumentFile.fromSingleUri(context, safUri),
                    reason = "the too-short VoIP recording '$name'",
                )
                // Returning here means no hold, catalogue row, flags or sidecar exist for the
                // discarded file.
                return
            }
        }

        // The after-call hold is claimed before the catalogue write. While a hold is open,
        // transcription and storage routing are skipped here.
        val holdOpened = AfterCallDecision.tryHold(
            context,
            name,
            safUri,
            VoipRecordingCoordinator.codecMime,
            isVoip = true,
        )
        // The finally below depends on this try, so a throw anywhere in cataloguing still reaches
        // AfterCallDecision.ask when a hold was opened.
        try {
            CallEndLog.record(context, CallEndLog.catalogStart(name, sizeBytes))
            val startedAt = SystemClock.elapsedRealtime()
            // A catalogue failure is returned, not thrown, so flags, turns, sidecar and waveform
            // are still written after a failed catalogue write; the failure only reaches the
            // CallEndLog breadcrumb.
            val catalogFailed: Throwable? =
                RecordingCatalog.recordLocalReporting(context, name, safUri, sizeBytes, System.currentTimeMillis())
            CallEndLog.record(
                context,
                CallEndLog.catalogEnd(name, sizeBytes, SystemClock.elapsedRealtime() - startedAt, catalogFailed),
            )

            // Persist the flags collected during the call.
            val pendingFlags = PendingFlags.drain()
            FlagRepository
                .save(context, name, pendingFlags)

            // A failure to collect the speaker turns is only logged.
            @Suppress("TooGenericExceptionCaught")
            try {
                SpeakerTurnsRepository
                    .collectAfterCall(context, name, false)
            } catch (t: Throwable) {
                AppLogger.w(
                    LOG_TAG,
                    "Could not collect VoIP speaker turns: ${t.message}",
                )
            }

            // The sidecar takes the call start parsed from the filename, or the current time
            // when the filename carries none.
            val parsed = RecordingsRepository.parseName(name)
            MetadataSidecar.writeIfEnabled(
                context,
                AppPreferences(context).recordingFolderUri,
                name,
                parsed.startedAtMillis ?: System.currentTimeMillis(),
                startedAtMillis = null,
                endedAtMillis = null,
                phoneNumber = parsed.number,
                contactName = parsed.contactName,
                direction = null,
                recordingMode = "A",
            )

            if (!holdOpened) {
                TranscriptionScheduler.transcribeAfterCallIfEnabled(context, name)
            }
            // The waveform is drawn whether or not a hold is open.
            WaveformDrawWorker.enqueue(context, name, safUri)
            if (sizeBytes < 0) {
                // SafHelper reports a negative size when SAF cannot tell the file's size;
                // the setup-health write needs a real one.
                AppLogger.i(
                    LOG_TAG,
                    "VoIP file size unknown for '$name' (SAF reported $sizeBytes); skipping the setup-health write",
                )
            } else {
                // This failure is caught here so that the catalogued log line and the storage
                // routing still run when the setup-health write throws.
                @Suppress("TooGenericExceptionCaught")
                try {
                    // farHeard is passed as isIncomingConfirmed.
                    val outcome = CallOutcomes.of(sizeBytes, daemonDied = false, farPartyHeard = farHeard)
                    SetupHealthStore(context).record(
                        outcome,
                        atMillis = System.currentTimeMillis(),
                        label = name,
                        fingerprint = SetupFingerprint.of(AppPreferences(context)),
                    )
                    // A verified capture also shows the "recording ended" notification.
                    if (outcome is CallOutcome.Verified) {
                        RecordingNotificationHelper(context)
                            .showRecordingEnded()
                    }
                } catch (t: Throwable) {
                    AppLogger.w(
                        LOG_TAG,
                        "Could not record setup health for '$name': ${t.message}",
                    )
                }
            }
            AppLogger.i(
                LOG_TAG,
                "VoIP recording catalogued: $name ($sizeBytes bytes)",
            )
            // With a hold open, neither the audio nor its JSON sidecar is routed here.
            if (!holdOpened) {
                StorageRouter.route(context, safUri, name, VoipRecordingCoordinator.codecMime)
                StorageRouter.routeSidecar(
                    context,
                    name,
                    MetadataSidecar.sidecarNameFor(name),
                    "application/json",
                )
            }
        } finally {
            if (holdOpened) {
                // Release the hold even when cataloguing throws.
                AfterCallDecision.ask(
                    context,
                    name,
                )
            }
        }
    } catch (t: Throwable) {
        // Errors from every step, including a throw from AfterCallDecision.ask in the finally, end
        // up here and are only logged, so the caller never sees them.
        AppLogger.e(LOG_TAG, "Cataloguing the VoIP recording failed: ${t.message}", t)
    }
}
