package com.cyremex.callvault.system.storage

import android.net.Uri
import android.provider.DocumentsContract

/**
 * Whether two folders the user has granted overlap — one inside the other, or the same one.
 *
 * Decided by document IDs on the same authority. When either tree ID cannot be read, the folders
 * are treated as not overlapping.
 */
object FolderOverlap {

    fun overlaps(a: Uri?, b: Uri?): Boolean {
        if (a == null || b == null) return false
        if (a.authority != b.authority) return false
        val idA = treeId(a) ?: return false
        val idB = treeId(b) ?: return false
        // Tested both ways round, so either folder may hold the other.
        return contains(idA, idB) || contains(idB, idA)
    }

    /**
     * Whether two URIs point at the same document. If either document ID cannot be read, they are
     * treated as the same.
     */
    fun isSameDocument(a: Uri, b: Uri): Boolean {
        if (a.authority != b.authority) return false
        val idA = documentId(a) ?: return true
        val idB = documentId(b) ?: return true
        return idA == idB
    }

    private fun contains(parent: String, child: String): Boolean {
        if (parent == child) return true
        // A parent "primary:Music" becomes the prefix "primary:Music/", so "primary:Music2" is not
        // inside it; IDs already ending in ':' or '/' are used as they are.
        val prefix = if (parent.endsWith(":") || parent.endsWith("/")) parent else "$parent/"
        return child.startsWith(prefix)
    }

    private fun treeId(uri: Uri): String? =
        runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()

    private fun documentId(uri: Uri): String? =
        runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()
}
