package com.cyremex.callvault.data.clips

import android.content.Context
import java.io.File

/**
 * Where rendered clips live, and how long they are kept.
 *
 * Clips live in the cache. Anything older than [KEEP_MS] is cleared the next
 * time a clip is made.
 */
object ClipFiles {

    private const val DIRECTORY = "clips"

    /** One day. */
    private const val KEEP_MS = 24 * 60 * 60 * 1000L

    fun directory(context: Context): File = File(context.cacheDir, DIRECTORY)

    /**
     * A fresh file for one clip. Each gets its own directory, named after
     * [now], so two clips of the same name do not collide.
     */
    fun newFile(context: Context, name: String, now: Long = System.currentTimeMillis()): File {
        // Clearing comes first, so the directory created next is never removed by this call.
        clearOld(context, now)
        // Clips made in the same millisecond share one directory.
        val dir = File(directory(context), now.toString())
        dir.mkdirs()
        return File(dir, name)
    }

    /** Removes clips older than [KEEP_MS]. */
    fun clearOld(context: Context, now: Long = System.currentTimeMillis()) {
        // Null when the directory does not exist yet. Age comes from each top-level entry's
        // lastModified, so a clip's directory is removed whole.
        directory(context).listFiles()?.forEach { child ->
            if (now - child.lastModified() > KEEP_MS) child.deleteRecursively()
        }
    }
}
