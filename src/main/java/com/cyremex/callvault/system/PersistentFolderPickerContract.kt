package com.cyremex.callvault.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Opens the SAF folder picker. A tree URI given as input is turned into the document URI of
 * its root folder, which the picker accepts as its starting location; if that fails, the picker
 * opens without a hint. The intent also asks for read, write, persistable and prefix grants.
 */
class PersistentFolderPickerContract : ActivityResultContracts.OpenDocumentTree() {
    override fun createIntent(context: Context, input: Uri?): Intent {
        // getTreeDocumentId throws on a URI that is not a tree URI; runCatching turns that into
        // null, so the picker opens without a start location.
        val startAt = input
            ?.let { runCatching { DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it)) }.getOrNull() }
        return super.createIntent(context, startAt).apply {
            // These flags sit on the picker intent itself, next to any flags set by the base
            // contract.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
            )
        }
    }
}
