/*
 * Logs the call direction from the shared metadata reference when standby begins, then asks the
 * recorder backend to make sure its daemon is running.
 */
package com.cyremex.callvault.services.recording

import com.cyremex.callvault.data.recordings.RecordingMetadata
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.utils.AppLogger
import kotlin.jvm.internal.Ref

/**
 * Logs that the service entered standby and makes sure the recorder daemon is
 * running.
 */
internal class StandbyLogger(
    private val currentMeta: Ref.ObjectRef<RecordingMetadata>,
    private val service: RecordingForegroundService
) {
    fun run() {
        // Read when run is called, so the log shows what the shared reference holds at that
        // moment; if it holds null, the message reads "null" for the direction.
        val meta = currentMeta.element
        AppLogger.i(
            "CV:RecordingForegroundService",
            "Entered standby for ${meta?.direction} call; ensuring recorder daemon is running"
        )
        RecorderBackend.ensureRunning(service)
        return
    }
}
