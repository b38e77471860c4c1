package com.cyremex.callvault.services.recording

/**
 * The pure decisions a call must pass before the service records it.
 *
 * Every predicate here is a plain function of plain values, with no Android types, no clock and no I/O.
 */
object RecordingPolicy {

    /**
     * Kept as separate types, so a carrier action cannot be passed where a VoIP action is
     * expected.
     */
    enum class CarrierAction { IGNORE, OFFER, RECORD }
    enum class VoipAction { IGNORE, OFFER, RECORD }

    /** What a carrier call does: ignored when disabled, recorded when auto-record is on, otherwise offered. */
    fun forCarrierCall(carrierEnabled: Boolean, autoRecord: Boolean): CarrierAction = when {
        // Checked first, so a disabled carrier setting wins even when auto-record is on.
        !carrierEnabled -> CarrierAction.IGNORE
        autoRecord -> CarrierAction.RECORD
        else -> CarrierAction.OFFER
    }

    /** What a VoIP call does: ignored when disabled, recorded when auto-start is on, otherwise offered. */
    fun forVoipCall(voipEnabled: Boolean, autoStart: Boolean): VoipAction = when {
        // Checked first, so auto-start has no effect while VoIP is disabled.
        !voipEnabled -> VoipAction.IGNORE
        autoStart -> VoipAction.RECORD
        else -> VoipAction.OFFER
    }

    /** Whether a carrier recording is expected: carrier recording is enabled and auto-records this direction. */
    fun expectsCarrierRecording(carrierEnabled: Boolean, autoRecordForDirection: Boolean): Boolean =
        carrierEnabled && autoRecordForDirection

    /** Whether an app-call start may stand the recording machine down. */
    fun standsDownForAppCall(
        voipEnabled: Boolean,
        voipRecording: Boolean,
        carrierCallUp: Boolean,
        modeIsInCommunication: Boolean,
    ): Boolean {
        // With VoIP disabled, an app call never stands the machine down, whatever the recording or
        // audio mode state.
        if (!voipEnabled) return false
        // A VoIP call that is already being recorded always stands down.
        if (voipRecording) return true
        // A carrier call is up, so this is not an app call.
        if (carrierCallUp) return false
        // No carrier call up: the audio mode alone tells whether an app call is in progress.
        return modeIsInCommunication
    }
}
