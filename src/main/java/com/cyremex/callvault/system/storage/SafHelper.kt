package com.cyremex.callvault.system.storage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.cyremex.callvault.utils.AppLogger
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** Storage Access Framework helpers for the recording and Drive folders. */
@OptIn(ExperimentalContracts::class)
object SafHelper {

    private const val TAG = "CV:SafHelper"

    /**
     * Document providers that keep their files in a cloud service. Such a folder is refused as
     * the recording folder, because a recording must be written where the phone holds it.
     */
    private val CLOUD_AUTHORITIES = setOf(
        "com.google.android.apps.docs.storage",
        "com.google.android.apps.docs.storage.legacy",
        "com.microsoft.skydrive.content.StorageAccessProvider",
        "com.dropbox.product.android.dbapp.document_provider.documents",
        "com.box.android.documents",
        "com.nextcloud.android.providers.documents",
        "org.nextcloud.documents",
    )

    fun isCloudFolder(uri: Uri?): Boolean = uri?.authority in CLOUD_AUTHORITIES

    /** The folder's name as its provider shows it, or null when unset or unreadable. */
    fun getFolderDisplayNameOrNull(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        return runCatching { DocumentFile.fromTreeUri(context, uri)?.name }.getOrNull()
    }

    /** Whether [uri] is set and is a folder that can be read now. */
    fun isFolderValid(context: Context, uri: Uri?): Boolean {
        contract { returns(true) implies (uri != null) }
        if (uri == null) return false
        return runCatching {
            DocumentFile.fromTreeUri(context, uri)?.let { it.exists() && it.isDirectory } == true
        }.getOrDefault(false)
    }

    /** The document's size in bytes, or -1 when the provider cannot tell. */
    fun fileSize(context: Context, uri: Uri): Long = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        }
    }.getOrNull() ?: -1L

    /** Deletes [doc], logging what it was ([reason]) when that fails. */
    fun deleteDocument(doc: DocumentFile?, reason: String) {
        val deleted = runCatching { doc?.delete() == true }.getOrDefault(false)
        if (!deleted) AppLogger.w(TAG, "Could not delete $reason")
    }
}
