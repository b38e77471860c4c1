package com.cyremex.callvault.system

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.cyremex.callvault.R
import com.cyremex.callvault.utils.AppLogger
import java.io.File

private const val TAG = "CV:Share"

/**
 * MIME used for call files when their types differ but are all audio types.
 */
private const val FALLBACK_MIME = "audio/*"

/**
 * Hand a generated clip to the system share sheet over a [FileProvider] content URI.
 *
 * [Intent.FLAG_GRANT_READ_URI_PERMISSION] together with a ClipData built from the same URI
 * grants the receiving app read access to the clip.
 */
fun Context.shareClip(file: File, mime: String, text: String?) {
    // The authority must match the FileProvider declared in the manifest; a file outside its
    // configured paths makes this throw to the caller.
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val send =
        Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // For example, "call_01.m4a" gives the subject "call_01".
            putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
            if (text != null) putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri(file.name, uri)
        }
    val chooser = Intent.createChooser(send, getString(R.string.share_clip_chooser))
    // Starting an activity from a non-Activity context needs a new task.
    if (this !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    AppLogger.i(TAG, "Sharing a clip (${file.length()} bytes) with ${text?.length ?: 0} characters of transcript text")
    // A missing share target or a failed launch is only logged, never thrown.
    runCatching { startActivity(chooser) }
        .onFailure {
            AppLogger.w(TAG, "Could not open the share sheet for the clip '${file.name}': ${it.message}")
        }
}

/**
 * Presents the system share sheet for the given call files.
 *
 * The recipient receives a normal content URI for each file together with a read-only grant. The
 * caller is responsible only for passing URIs that CallVault is already allowed to open.
 */
fun Context.shareCallFiles(uris: List<Uri>, subject: String) {
    if (uris.isEmpty()) return
    val types = uris.mapNotNull { runCatching { contentResolver.getType(it) }.getOrNull() }
        .distinct()
    // One common type is used as is; mixed audio types fall back to audio/*, anything else to */*.
    val mime = types.singleOrNull()
        ?: if (types.isNotEmpty() && types.all { it.startsWith("audio/") }) FALLBACK_MIME else "*/*"
    val firstUri = uris.first()
    // The clip lists every URI, so the read grant covers all of them and not only the first.
    val clip = ClipData.newRawUri(subject, firstUri).apply {
        uris.drop(1).forEach { addItem(ClipData.Item(it)) }
    }
    // ACTION_SEND takes a single Uri extra, while ACTION_SEND_MULTIPLE needs an ArrayList.
    val send = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).apply { putExtra(Intent.EXTRA_STREAM, uris.single()) }
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
    }.apply {
        type = mime
        putExtra(Intent.EXTRA_SUBJECT, subject)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = clip
    }
    val chooser = Intent.createChooser(send, getString(R.string.home_share_chooser))
    if (this !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    AppLogger.i(TAG, "Sharing ${uris.size} file(s) of type $mime")
    runCatching { startActivity(chooser) }
        .onFailure { error ->
            AppLogger.w(TAG, "Could not open the share sheet for ${uris.size} file(s): ${error.message}")
        }
}
