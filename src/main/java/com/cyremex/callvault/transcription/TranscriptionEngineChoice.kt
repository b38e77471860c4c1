package com.cyremex.callvault.transcription

import android.content.Context
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.transcription.cloud.CloudError
import com.cyremex.callvault.transcription.cloud.CloudKeyStore
import com.cyremex.callvault.transcription.cloud.CloudTranscriber
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.transcription.model.TranscriptionModel

/**
 * Which engine a transcription run should use, and the state when it cannot run at all.
 *
 * [WaitForModel] is the on-device case with no downloaded model. [CloudNotSetUp] is the cloud case
 * without a usable endpoint and consented key; it does not fall back to on-device.
 */
sealed interface TranscriptionEngineChoice {

    data object WaitForModel : TranscriptionEngineChoice

    data object CloudNotSetUp : TranscriptionEngineChoice

    /**
     * [modelPath] is empty for cloud runs. [transcriber] is null for on-device runs.
     * [progressPercent] reads the chosen engine's own progress figure.
     */
    data class Run(
        val modelId: String,
        val modelPath: String,
        val transcriber: Transcriber?,
        val isCloud: Boolean,
        val progressPercent: () -> Int,
    ) : TranscriptionEngineChoice

    companion object {
        /**
         * [serviceOverride], when given, is used instead of the service stored in [prefs].
         */
        fun choose(
            context: Context,
            prefs: AppPreferences,
            model: TranscriptionModel,
            isNamedRun: Boolean,
            serviceOverride: TranscriptionService? = null,
        ): TranscriptionEngineChoice {
            // An explicit override wins even when the stored preference names a different service.
            val service = serviceOverride ?: prefs.transcriptionService

            // Only spend the filesystem call the on-device path actually needs.
            val modelPath = if (service.isCloud) {
                null
            } else {
                ModelRepository.pathFor(context, model)?.absolutePath
            }

            // For cloud services modelPath is always null here, so routing sees "no model" and
            // still picks CLOUD.
            return when (TranscriptionRouting.route(service, modelPath != null)) {
                TranscriptionRouting.Route.WAIT_FOR_MODEL -> WaitForModel
                TranscriptionRouting.Route.ON_DEVICE -> Run(
                    modelId = model.id,
                    modelPath = modelPath.orEmpty(),
                    transcriber = null,
                    isCloud = false,
                    progressPercent = TranscriptionEngine::progressPercent,
                )

                TranscriptionRouting.Route.CLOUD -> {
                    val saved = prefs.getCloudEndpoint(service)
                    // The key is only used for a provider the user has consented to send audio to.
                    val apiKey = CloudKeyStore(context).get(service)
                        .takeIf { prefs.hasCloudConsent(service) }

                    // && binds tighter than ||, so a named run always gets a Run, even with no
                    // endpoint or key; apiKey may then be null.
                    if (saved != null && apiKey != null || isNamedRun) {
                        // Label order: saved endpoint label, then the preset's display name, then
                        // the raw service key.
                        val label = saved?.label ?: service.preset?.displayName ?: service.key
                        // With no saved endpoint the transcriber throws CloudError.notSetUp only
                        // when invoked, so the failure surfaces inside the run rather than as
                        // CloudNotSetUp.
                        val transcriber: Transcriber = saved
                            ?.let { CloudTranscriber(it, apiKey).asTranscriber() }
                            ?: Transcriber { _, _, _, _, _, _, _ -> throw CloudError.notSetUp(label) }
                        Run(
                            modelId = saved?.engineId ?: "cloud:${service.key}",
                            modelPath = "",
                            transcriber = transcriber,
                            isCloud = true,
                            progressPercent = { CloudTranscriber.progressPercent },
                        )
                    } else {
                        CloudNotSetUp
                    }
                }
            }
        }
    }
}
