package com.cyremex.callvault.data.clips

import android.content.Context
import android.net.Uri
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.transcription.DecodeSettings
import com.cyremex.callvault.transcription.TranscriptSegment
import com.cyremex.callvault.transcription.TranscriptionEngine
import com.cyremex.callvault.transcription.TranscriptionEngineChoice
import com.cyremex.callvault.transcription.TranscriptionLanguageChoice
import com.cyremex.callvault.transcription.model.TranscriptionModel
import com.cyremex.callvault.utils.AppLogger
import java.util.concurrent.CancellationException

/**
 * Run speech-to-text over the clip with the same engine choice the call
 * transcripts use.
 *
 * The chosen run's own transcriber is used when it has one; otherwise (or when
 * it returns nothing) the shared `TranscriptionEngine` does the work.
 *
 * Two gates:
 *  - **the shared engine is busy** (local engines only) → report it, don't queue.
 *  - **not set up** (no model downloaded / cloud not set up) → report it.
 */
object ClipTranscriber {

    private const val TAG = "CV:ClipTranscriber"

    sealed interface Outcome {
        data class Done(val lines: List<ClipLine>) : Outcome

        /** A local transcription is already using the engine. */
        data object Busy : Outcome

        /** Nothing to transcribe WITH — no model downloaded, cloud not set up. */
        data object NotSetUp : Outcome

        data class Failed(val message: String) : Outcome
    }

    /**
     * @param clip    the file on disk + the lead-in that offsets it from the call
     * @param range   the picked range — only lines whose moment lies in it are kept
     */
    suspend fun transcribe(
        context: Context,
        clip: ClipCutter.Result,
        range: ClipRange,
    ): Outcome {
        val prefs = AppPreferences(context)
        val modelId = prefs.transcriptionModelId
        // An unknown or stale model id falls back to the default model.
        val model = TranscriptionModel.fromId(modelId) ?: TranscriptionModel.DEFAULT

        // Pick the engine; anything but a runnable one means not set up.
        val run = when (
            val choice = TranscriptionEngineChoice.choose(
                context, prefs, model, true,
            )
        ) {
            is TranscriptionEngineChoice.Run -> choice
            TranscriptionEngineChoice.WaitForModel,
            TranscriptionEngineChoice.CloudNotSetUp -> return Outcome.NotSetUp
        }

        // Only a local engine contends for the shared engine.
        if (!run.isCloud && TranscriptionEngine.isRunning()) return Outcome.Busy

        // Set before the run so readers see this engine's progress. Busy and NotSetUp return
        // before this and leave it untouched.
        progressPercent = run.progressPercent

        val language = TranscriptionLanguageChoice.resolve(
            null,
            prefs.transcriptionLanguage,
        )

        val fileUri = Uri.fromFile(clip.file)
        try {
            // The shared engine runs when there is no own transcriber or it returns null.
            val segments: List<TranscriptSegment> =
                run.transcriber?.transcribe(
                    context, fileUri, run.modelPath, language,
                    null, null, DecodeSettings.DEFAULT,
                ) ?: TranscriptionEngine.transcribe(
                    context, fileUri, run.modelPath, language,
                )

            // The segments are timed from the FILE, which starts a lead-in before
            // the range did — put them back on the CALL's clock.
            val onTheCall = segments.map {
                // Still timed from the file here; fromClipFile does the shift to the call's clock.
                ClipLine(it.startMs, it.endMs, it.text)
            }
            AppLogger.i(TAG, "Clip transcribed: ${onTheCall.size} lines")
            return Outcome.Done(
                ClipTranscript.fromClipFile(onTheCall, range, clip.leadInMs),
            )
        } catch (e: CancellationException) {
            // Cancellation is passed on, not reported as a failure.
            throw e
        } catch (e: Exception) {
            AppLogger.w(TAG, "Clip transcription failed: ${e.message}")
            // An exception without a message still yields a non-null reason: its class name.
            return Outcome.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            // Runs on success, failure and cancellation, so progress never stays on a finished
            // engine.
            progressPercent = { 0 }
        }
    }

    /**
     * Progress of the running clip transcription as a percentage, taken from
     * the chosen engine. Reset to `{ 0 }` once done.
     */
    @Volatile
    var progressPercent: () -> Int = { 0 }
        private set
}
