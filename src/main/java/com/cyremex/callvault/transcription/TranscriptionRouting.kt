package com.cyremex.callvault.transcription

import android.content.Context
import androidx.work.NetworkType
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.transcription.cloud.CloudKeyStore
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.transcription.model.TranscriptionModel

/**
 * Decides, for one recording, HOW it is transcribed — on the device or via a
 * cloud service — and whether a run may start at all. A pure decision core
 * ([route]) plus thin AppPreferences / network wrappers, so the choice is
 * unit-testable without an Android device.
 */
object TranscriptionRouting {

    /** Where one recording is transcribed. */
    enum class Route { ON_DEVICE, CLOUD, WAIT_FOR_MODEL }

    /** Most attempts a cloud run may make before it stops being re-queued. */
    const val MAX_CLOUD_ATTEMPTS = 5

    /** Fixed planning cost of one cloud run, checked against the same budget
     * that guards the on-device models. */
    val CLOUD_RUN_COST = TranscriptionEstimate.RunCost(50 * 60L, 0.10)

    /** Pure decision — no Android types, so it unit-tests without a device. */
    fun route(service: TranscriptionService, modelInstalled: Boolean): Route =
        when {
            // A cloud service needs no local model.
            service.isCloud -> Route.CLOUD
            // The on-device path waits for its model.
            !modelInstalled -> Route.WAIT_FOR_MODEL
            else -> Route.ON_DEVICE
        }

    /**
     * Whether the controls should let a run begin. A cloud service always may;
     * on-device needs the chosen transcription model installed.
     */
    fun canStart(context: Context): Boolean {
        val prefs = AppPreferences(context)
        if (prefs.transcriptionService.isCloud) return true
        // An unknown or missing model id falls back to DEFAULT, the same fallback runCost,
        // isFirstRun and readyServices use, so all of them judge the same model.
        val model = TranscriptionModel.fromId(prefs.transcriptionModelId) ?: TranscriptionModel.DEFAULT
        return ModelRepository.isInstalled(context, model)
    }

    /**
     * The estimated cost of transcribing one recording under the chosen service.
     * A cloud service is a flat figure; an on-device run is priced by the
     * chosen model.
     */
    fun runCost(prefs: AppPreferences): TranscriptionEstimate.RunCost =
        runCost(prefs, prefs.transcriptionService)

    /** [runCost] for `service` rather than the setting. */
    fun runCost(prefs: AppPreferences, service: TranscriptionService): TranscriptionEstimate.RunCost =
        if (service.isCloud) CLOUD_RUN_COST
        else prefs.getRunCost(TranscriptionModel.fromId(prefs.transcriptionModelId) ?: TranscriptionModel.DEFAULT)

    /**
     * Every service ready to use on this device, setting first. On-device is
     * ready when its model is installed; a cloud service when it has an
     * endpoint, a stored key and consent. A failed readiness check counts as
     * not ready.
     */
    fun readyServices(context: Context): List<TranscriptionService> {
        val prefs = AppPreferences(context)
        // filter keeps the declaration order of entries, which the stable sort below preserves for
        // every service but the setting.
        val ready = TranscriptionService.entries.filter { service ->
            if (!service.isCloud) {
                // All on-device entries test the one chosen model.
                val model = TranscriptionModel.fromId(prefs.transcriptionModelId) ?: TranscriptionModel.DEFAULT
                ModelRepository.isInstalled(context, model)
            } else {
                // Any exception from preferences or the key store makes this service not ready
                // instead of failing the whole list.
                runCatching {
                    // Short-circuit order: the key store is opened only once an endpoint exists,
                    // and consent is read only after a key is found.
                    prefs.getCloudEndpoint(service) != null &&
                        CloudKeyStore(context).get(service) != null &&
                        prefs.hasCloudConsent(service)
                }.getOrDefault(false)
            }
        }
        // The setting leads only if it passed the filter; an unready setting is simply absent, and
        // an empty list means nothing is ready.
        return orderedSettingFirst(ready, prefs.transcriptionService)
    }

    /** Pure ordering step of [readyServices] — chosen service first, the rest in
     * their given order — so it unit-tests without a device. */
    internal fun orderedSettingFirst(
        ready: List<TranscriptionService>,
        setting: TranscriptionService,
    ): List<TranscriptionService> = ready.sortedWith(SettingFirstComparator(setting))

    /** True when the chosen service is a cloud service, which skips the run
     * confirmation. */
    fun skipsRunConfirmation(prefs: AppPreferences): Boolean = prefs.transcriptionService.isCloud

    /**
     * True until the chosen on-device model has a measured run. Cloud never
     * is: a service with no local engine has nothing to measure.
     */
    fun isFirstRun(prefs: AppPreferences): Boolean {
        if (prefs.transcriptionService.isCloud) return false
        val model = TranscriptionModel.fromId(prefs.transcriptionModelId) ?: TranscriptionModel.DEFAULT
        // Keyed by model id, so switching to another model makes it a first run again until that
        // model is measured.
        return !prefs.hasMeasuredRun(model.id)
    }

    /** The WorkManager gates for a transcription run. */
    data class RunConstraints(val requiresCharging: Boolean, val networkType: NetworkType)

    /**
     * Builds the run gates. On-device needs no network; cloud needs a
     * connection, metered only when [allowMobileData] permits it. Charging is
     * always the caller's setting.
     */
    fun constraints(
        isCloud: Boolean,
        allowMobileData: Boolean,
        requiresCharging: Boolean,
    ): RunConstraints {
        /**
         * CONNECTED accepts metered links such as mobile data; UNMETERED holds the run until an
         * unmetered network is available.
         */
        val network = if (!isCloud) NetworkType.NOT_REQUIRED
        else if (allowMobileData) NetworkType.CONNECTED else NetworkType.UNMETERED
        return RunConstraints(requiresCharging, network)
    }

    /**
     * Whether a cloud run may be re-queued. `runAttemptCount` is zero-based,
     * so at most [MAX_CLOUD_ATTEMPTS] attempts are made.
     */
    fun mayRetryCloud(runAttemptCount: Int): Boolean = runAttemptCount + 1 < MAX_CLOUD_ATTEMPTS
}
