package com.cyremex.callvault.system.interop

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.utils.AppLogger
import org.json.JSONObject

/**
 * The details file written beside a recording when the setting is on: a small JSON document
 * with the call's times, the other party and the direction, for other apps to read.
 */
object MetadataSidecar {

    private const val TAG = "CV:MetadataSidecar"
    private const val MIME = "application/json"

    /** `call.ogg` gives `call.json`. */
    fun sidecarNameFor(name: String): String = name.substringBeforeLast('.') + ".json"

    /**
     * Writes the details of [name] into [folderUri], replacing an older file of the same name.
     * Nothing is written while the setting is off or no folder is set; a failure is logged.
     */
    @Suppress("LongParameterList")
    fun writeIfEnabled(
        context: Context,
        folderUri: Uri?,
        name: String,
        callStartMillis: Long,
        startedAtMillis: Long?,
        endedAtMillis: Long?,
        phoneNumber: String?,
        contactName: String?,
        direction: RecordingDirection?,
        recordingMode: String,
    ) {
        if (folderUri == null || !AppPreferences(context).isWriteMetadataFileEnabled) return
        runCatching {
            val json = JSONObject().apply {
                put("recording", name)
                put("callStart", callStartMillis)
                putOpt("recordingStart", startedAtMillis)
                putOpt("recordingEnd", endedAtMillis)
                putOpt("phoneNumber", phoneNumber)
                putOpt("contactName", contactName)
                putOpt("direction", direction?.name?.lowercase())
                put("recordingMode", recordingMode)
            }
            val folder = DocumentFile.fromTreeUri(context, folderUri) ?: error("folder unreadable")
            val fileName = sidecarNameFor(name)
            folder.findFile(fileName)?.delete()
            val file = folder.createFile(MIME, fileName) ?: error("could not create $fileName")
            context.contentResolver.openOutputStream(file.uri, "w")?.use { it.write(json.toString(2).toByteArray()) }
                ?: error("could not open $fileName")
        }.onFailure { AppLogger.w(TAG, "Could not write the details file: ${it.message}") }
    }
}
