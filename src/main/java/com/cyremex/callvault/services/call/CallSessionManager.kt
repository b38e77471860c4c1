package com.cyremex.callvault.services.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.data.recordings.RecordingMetadata
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.services.recording.RecordingForegroundService
import com.cyremex.callvault.services.recording.RecordingPolicy
import com.cyremex.callvault.utils.AppLogger

/**
 * The per-process state of the carrier call: fed the dialled number of outgoing calls and the
 * phone's call states, it decides by [RecordingPolicy] and the ignore rules whether a call is
 * recorded, and drives [RecordingForegroundService] with its actions.
 */
class CallSessionManager private constructor(private val app: Context) {

    @Volatile
    private var call: RecordingMetadata? = null
    private var recording = false
    private var callState = TelephonyManager.CALL_STATE_IDLE
    private var listening = false

    /** Whether a carrier call is ringing or under way. */
    fun hasCall(): Boolean = call != null

    /** The number and direction of the current call. */
    fun currentMetadata(): RecordingMetadata? = call

    /** An outgoing call was dialled to [phoneNumber]. */
    @Synchronized
    fun handleNewOutgoingCall(phoneNumber: String?) {
        ensureListening()
        val metadata = RecordingMetadata(phoneNumber, RecordingDirection.OUTGOING)
        call = metadata
        when (decide(metadata)) {
            RecordingPolicy.CarrierAction.RECORD -> start(RecordingForegroundService.ACTION_START, metadata)
            RecordingPolicy.CarrierAction.OFFER -> start(RecordingForegroundService.ACTION_STANDBY, metadata)
            RecordingPolicy.CarrierAction.IGNORE -> AppLogger.i(TAG, "Outgoing call not recorded (settings)")
        }
    }

    /** The phone's call state moved to [state]; [number] is the caller's when the phone tells it. */
    @Synchronized
    fun onCallStateChanged(state: Int, number: String?) {
        val previous = callState
        callState = state
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> if (call == null) {
                val metadata = RecordingMetadata(number, RecordingDirection.INCOMING)
                call = metadata
                if (decide(metadata) != RecordingPolicy.CarrierAction.IGNORE) {
                    start(RecordingForegroundService.ACTION_STANDBY, metadata)
                }
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                val current = call
                if (current != null && current.direction == RecordingDirection.INCOMING && !recording &&
                    previous == TelephonyManager.CALL_STATE_RINGING &&
                    decide(current) == RecordingPolicy.CarrierAction.RECORD
                ) {
                    start(RecordingForegroundService.ACTION_START, current)
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // An outgoing call is dialled while the phone still reads idle, and a new listener
                // is told the current state at once: only the end of a call seen off idle counts.
                if (previous == TelephonyManager.CALL_STATE_IDLE) return
                if (call != null) {
                    AppLogger.i(TAG, "Call ended")
                    if (recording) {
                        runCatching { app.startService(RecordingForegroundService.intent(app, RecordingForegroundService.ACTION_STOP, null)) }
                            .onFailure { AppLogger.w(TAG, "Could not stop the recording: ${it.message}") }
                    }
                }
                call = null
                recording = false
            }
        }
    }

    private fun decide(metadata: RecordingMetadata): RecordingPolicy.CarrierAction {
        val prefs = AppPreferences(app)
        if (prefs.recordingState != RecordingState.ACTIVE) return RecordingPolicy.CarrierAction.IGNORE
        val incoming = metadata.direction == RecordingDirection.INCOMING
        val action = RecordingPolicy.forCarrierCall(
            prefs.isCarrierRecordingEnabled,
            if (incoming) prefs.isAutoRecordIncomingEnabled else prefs.isAutoRecordOutgoingEnabled,
        )
        if (action != RecordingPolicy.CarrierAction.IGNORE && isIgnored(prefs, metadata, incoming)) {
            return RecordingPolicy.CarrierAction.IGNORE
        }
        return action
    }

    private fun isIgnored(prefs: AppPreferences, metadata: RecordingMetadata, incoming: Boolean): Boolean {
        val number = metadata.bestNumber
        if (number.isNullOrBlank()) return incoming && prefs.isIgnoreAnonymousIncomingEnabled
        // Incoming calls from abroad count only while hidden numbers are skipped, as the settings show.
        val skipAbroad = if (incoming) prefs.isIgnoreAnonymousIncomingEnabled && prefs.isIgnoreCrossCountryIncomingEnabled
        else prefs.isIgnoreCrossCountryOutgoingEnabled
        if (skipAbroad && homeCountry()?.let { ContactIgnoreRule.isAbroad(number, it) } == true) return true
        val mode = if (incoming) prefs.ignoreContactsModeIncoming else prefs.ignoreContactsModeOutgoing
        return when (mode) {
            AppPreferences.IgnoreContactsMode.NONE -> false
            AppPreferences.IgnoreContactsMode.ALL -> RecordingsRepository.lookupContactName(app, number) != null
            AppPreferences.IgnoreContactsMode.SELECTED -> {
                val selected = if (incoming) prefs.getIgnoredContactsIncoming() else prefs.getIgnoredContactsOutgoing()
                selected.any { ContactIgnoreRule.sameNumber(it, number) }
            }
            AppPreferences.IgnoreContactsMode.ONLY_SELECTED -> {
                val only = if (incoming) prefs.getRecordOnlyContactsIncoming() else prefs.getRecordOnlyContactsOutgoing()
                only.none { ContactIgnoreRule.sameNumber(it, number) }
            }
        }
    }

    /** The phone's country: the SIM's, else the network's. */
    private fun homeCountry(): String? {
        val telephony = app.getSystemService(TelephonyManager::class.java) ?: return null
        return listOf(telephony.simCountryIso, telephony.networkCountryIso).firstOrNull { !it.isNullOrBlank() }
    }

    private fun start(action: String, metadata: RecordingMetadata) {
        if (action == RecordingForegroundService.ACTION_START) recording = true
        runCatching {
            ContextCompat.startForegroundService(app, RecordingForegroundService.intent(app, action, metadata))
        }.onFailure { AppLogger.w(TAG, "Could not start the recording service: ${it.message}") }
    }

    /** Follows the phone's call state while the process lives, once READ_PHONE_STATE is granted. */
    private fun ensureListening() {
        if (listening) return
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return
        val telephony = app.getSystemService(TelephonyManager::class.java) ?: return
        listening = runCatching {
            // The call-state listener of TelephonyCallback is told no number; this one is told the
            // caller's while the app may read the call log.
            @Suppress("DEPRECATION")
            telephony.listen(
                object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) =
                        this@CallSessionManager.onCallStateChanged(state, phoneNumber)
                },
                PhoneStateListener.LISTEN_CALL_STATE,
            )
            true
        }.onFailure { AppLogger.w(TAG, "Could not follow the call state: ${it.message}") }.getOrDefault(false)
    }

    companion object {
        private const val TAG = "CV:CallSession"

        @Volatile
        private var instance: CallSessionManager? = null

        fun getInstance(context: Context): CallSessionManager =
            instance ?: synchronized(this) {
                instance ?: CallSessionManager(context.applicationContext).also {
                    instance = it
                    it.ensureListening()
                }
            }
    }
}
