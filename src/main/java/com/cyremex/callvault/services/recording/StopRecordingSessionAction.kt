package com.cyremex.callvault.services.recording

import android.net.Uri
import android.provider.DocumentsContract
import android.telephony.PhoneNumberUtils
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.data.recordings.RecordingMetadata
import com.cyremex.callvault.utils.AppLogger
import com.cyremex.callvault.utils.PhoneNumberManager
import com.cyremex.callvault.utils.RecordingFileNameFormatter
import com.cyremex.callvault.utils.RedirectedCall
import java.util.Date

/**
 * Finishes a stopped recording: corrects the dialled number and the start time
 * from the call log where needed, renames the file to match, then routes it.
 *
 * Takes:
 *  - originalMetadata - What this call arrived with, before anything checked
 *    the call log.
 *  - service          - The running recording service.
 *  - startedAt        - When this call's recording was opened.
 *  - isHonorPreset    - Whether the call start time from the call log should
 *    be honoured.
 */
internal class StopRecordingSessionAction(
    private val originalMetadata: RecordingMetadata,
    private val service: RecordingForegroundService,
    private val startedAt: Date,
    private val isHonorPreset: Boolean,
    private val activeSession: AudioRecordingEngine,
    private val uriToRename: Uri,
    private val mimeType: String,
    private val mix: MixResult
) {
    suspend fun run() {
        // Only outgoing calls whose dialled number was not yet checked look up the call log. Every
        // other call skips both the redirection check and reuse of this entry's time.
        val recordedOutgoing = originalMetadata.direction ==
            RecordingDirection.OUTGOING &&
            !originalMetadata.isDialledNumberChecked
        val entry = if (recordedOutgoing) {
            service.outgoingCallLogEntry(
                service.applicationContext,
                startedAt
            )
        } else {
            null
        }

        // The number the system handed over can belong to the app the call was
        // routed through (call redirection) instead of the person called, while
        // the call log names the real number. In that case the call-log number
        // is used so the saved name matches the call log.
        val redirectedTo = entry?.let {
            RedirectedCall.dialledNumber(
                it,
                originalMetadata.rawPhoneNumber,
                PhoneNumberUtils::compare
            )
        }
        // Null when there is no entry or no differing dialled number. Nothing is then renamed for
        // the number.
        val dialledNumber = redirectedTo?.let { PhoneNumberManager.sanitizeOemNumber(it) }
        if (dialledNumber != null) {
            AppLogger.i(
                "CV:RecordingForegroundService",
                "Call log has '$dialledNumber' for this call, the system gave " +
                    "'${originalMetadata.rawPhoneNumber}' (call redirection)"
            )
        }
        val metadata = if (dialledNumber != null) {
            // Built only from the call-log number and the original direction, then enriched from
            // that number.
            RecordingMetadata.enrichMetadata(
                service.applicationContext,
                RecordingMetadata(dialledNumber, originalMetadata.direction)
            )
        } else {
            originalMetadata
        }

        // When honoured, the call start is taken from the call log: from the
        // entry found above, or looked up by direction and number.
        val callStartTime = if (!isHonorPreset) {
            null
        } else if (entry != null) {
            // Time of the call-log entry found above.
            Date(entry.date)
        } else {
            // This lookup may also find nothing and return null. The recording then keeps its
            // opening time.
            service.honorCallStartFromLog(
                service.applicationContext,
                metadata.direction,
                metadata.bestNumber,
                startedAt
            )
        }
        // Compared to the second.
        val timeIsTakenFromLog = callStartTime != null &&
            callStartTime.time / 1000 != startedAt.time / 1000

        // On a correction the file is renamed from the number and the time.
        val finalUri = if (dialledNumber != null || timeIsTakenFromLog) {
            // A time correction counts only when the seconds differ. A start of 12:00:05.100 and a
            // log time of 12:00:05.900 give no rename by themselves. When a rename happens, the
            // call-log time is used if one was found.
            val newName = RecordingFileNameFormatter.formatFileName(
                service.applicationContext,
                metadata,
                activeSession.currentCodecEnum,
                timeUtc = callStartTime ?: startedAt
            )

            // The rename can fail or return no document; both leave the
            // recording under its current name, so the original uri is kept.
            val renamed = runCatching {
                DocumentsContract.renameDocument(
                    service.applicationContext.contentResolver,
                    uriToRename,
                    newName
                )
            }.onFailure {
                AppLogger.e(
                    "CV:RecordingForegroundService",
                    "Could not rename the recording to its dialled number or call-log time",
                    it
                )
            }.getOrNull()

            if (renamed != null) {
                AppLogger.d(
                    "CV:RecordingForegroundService",
                    "Renamed to the dialled number or call-log time: '$newName'"
                )
            }
            renamed ?: uriToRename
        } else {
            uriToRename
        }

        // Routing always uses the original direction. The uri is the renamed one only when the
        // rename returned a document.
        service.routeFinalRecording(
            finalUri,
            mimeType,
            activeSession.lastCapturedByteCount,
            originalMetadata.direction,
            mix
        )
        return
    }
}
