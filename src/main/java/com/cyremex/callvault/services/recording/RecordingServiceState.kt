/*
 * Models the recording service as one of three states sharing a metadata property; only Active
 * carries the audio engine and a pause flag.
 */
package com.cyremex.callvault.services.recording

import com.cyremex.callvault.data.recordings.RecordingMetadata

sealed class RecordingServiceState {
    abstract val metadata: RecordingMetadata?

    data class Standby(override val metadata: RecordingMetadata? = null) : RecordingServiceState()
    /**
     * Unlike Standby, Starting requires non-null metadata.
     */
    data class Starting(override val metadata: RecordingMetadata) : RecordingServiceState()
    data class Active(
        val engine: AudioRecordingEngine,
        val isPaused: Boolean = false,
        override val metadata: RecordingMetadata
    ) : RecordingServiceState()
}
