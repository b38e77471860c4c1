package com.cyremex.callvault.data.merge

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.recordings.db.RecordingEntry
import com.cyremex.callvault.system.storage.StorageRouter
import com.cyremex.callvault.utils.AppLogger
import java.io.File
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Merges several recordings of one call into one file in the recording folder, with a part map
 * in `merge_parts` so that it can be taken apart again.
 *
 * Parts that are only on Drive are downloaded first. The originals are deleted after a merge
 * unless the "keep originals" setting is on.
 */
object MergeService {

    private const val TAG = "CV:MergeService"

    /** How a merge or an un-merge ended. */
    sealed interface Outcome {
        data class Merged(val mergedName: String, val parts: Int) : Outcome

        data class UnMerged(val partNames: List<String>) : Outcome

        data class Failed(val message: String) : Outcome
    }

    /**
     * Joins [primary] and [others], in that order, into one recording named after [primary]
     * (its time stamp moved on, see [MergeNaming]). [onPartProgress] gets the number of parts
     * read so far; [onPhase] each phase as it starts.
     */
    suspend fun merge(
        context: Context,
        primary: String,
        others: List<String>,
        onPartProgress: (Int) -> Unit,
        onPhase: (MergePhase) -> Unit,
    ): Outcome = withContext(Dispatchers.IO) {
        val work = File(context.cacheDir, "merge/${System.nanoTime()}").apply { mkdirs() }
        try {
            val prefs = AppPreferences(context)
            val folder = recordingFolder(context, prefs)
            val db = RecordingDatabase.get(context)
            val names = listOf(primary) + others
            val entries = names.map { db.recordingDao().findByName(it) ?: error("'$it' is not in the library") }

            if (entries.any { it.localUri == null }) onPhase(MergePhase.DOWNLOADING)
            val files = entries.mapIndexed { i, entry ->
                File(work, "$i.${extensionOf(entry.displayName)}").also {
                    copyToFile(context, Uri.parse(entry.localUri ?: entry.driveUri!!), it)
                    onPartProgress(i + 1)
                }
            }

            onPhase(MergePhase.MERGING)
            val joined = File(work, "joined")
            val boundaries = AudioConcat.concat(files, joined)
            val mergedName = freeName(context, folder, primary)
            val inputs = entries.map {
                MergeManifest.Input(it.displayName, it.lastModified, db.mergePartDao().partsOf(it.displayName))
            }
            val parts = MergeManifest.flatten(inputs, boundaries).map { it.copy(recordingFileId = mergedName) }
            val mime = mimeOf(mergedName)
            val uri = writeToFolder(context, folder, mergedName, mime, joined)
            RecordingCatalog.recordLocal(context, mergedName, uri, joined.length(), System.currentTimeMillis())
            RecordingCatalog.setDuration(context, mergedName, (boundaries.sumOf { it.durationUs } / 1_000_000.0).roundToLong())
            db.mergePartDao().insertAll(parts)

            onPhase(MergePhase.DELETING_TEMP)
            work.deleteRecursively()
            if (!prefs.isKeepOriginalsAfterMerge) {
                for (entry in entries) deleteCopies(context, entry)
            }
            runCatching { StorageRouter.route(context, uri, mergedName, mime) }
            onPhase(MergePhase.COMPLETED)
            AppLogger.i(TAG, "Merged ${names.size} recordings into one (${parts.size} parts)")
            Outcome.Merged(mergedName, parts.size)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Merge failed: ${e.message}")
            Outcome.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            work.deleteRecursively()
        }
    }

    /**
     * Takes [mergedName] apart into the recordings it was made of, and removes it. A part whose
     * file is still in the folder (originals kept) is left as it is. [onPart] hears each part's
     * index as it starts and as it is finished.
     */
    suspend fun unMerge(
        context: Context,
        mergedName: String,
        onPart: (index: Int, finished: Boolean) -> Unit,
    ): Outcome = withContext(Dispatchers.IO) {
        val work = File(context.cacheDir, "unmerge/${System.nanoTime()}").apply { mkdirs() }
        try {
            val prefs = AppPreferences(context)
            val folder = recordingFolder(context, prefs)
            val db = RecordingDatabase.get(context)
            val parts = db.mergePartDao().partsOf(mergedName)
            require(parts.isNotEmpty()) { "'$mergedName' is no merged recording" }
            val entry = db.recordingDao().findByName(mergedName) ?: error("'$mergedName' is not in the library")
            val merged = File(work, "merged")
            copyToFile(context, Uri.parse(entry.localUri ?: entry.driveUri!!), merged)

            parts.forEachIndexed { index, part ->
                onPart(index, false)
                val existing = folder.findFile(part.displayName)
                val uri = existing?.uri ?: run {
                    val out = File(work, "part$index")
                    AudioConcat.cut(
                        merged,
                        AudioConcat.PartBoundary(
                            part.frameStart, part.frameCount, part.startTimeUs, part.durationUs,
                            part.encoderDelayUs, part.encoderPaddingUs,
                        ),
                        out,
                    )
                    writeToFolder(context, folder, part.displayName, mimeOf(part.displayName), out)
                }
                if (db.recordingDao().findByName(part.displayName)?.localUri == null) {
                    RecordingCatalog.recordLocal(
                        context, part.displayName, uri, existing?.length() ?: File(work, "part$index").length(),
                        part.fileLastModified,
                    )
                }
                RecordingCatalog.setDuration(context, part.displayName, (part.durationUs / 1_000_000.0).roundToLong())
                onPart(index, true)
            }

            deleteCopies(context, entry)
            AppLogger.i(TAG, "Took a merged recording apart into ${parts.size} parts")
            Outcome.UnMerged(parts.map { it.displayName })
        } catch (e: Exception) {
            AppLogger.w(TAG, "Un-merge failed: ${e.message}")
            Outcome.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            work.deleteRecursively()
        }
    }

    private fun recordingFolder(context: Context, prefs: AppPreferences): DocumentFile {
        val uri = prefs.recordingFolderUri ?: error("No recording folder is set")
        return DocumentFile.fromTreeUri(context, uri) ?: error("The recording folder cannot be read")
    }

    /** Deletes the local and Drive copies of [entry] and forgets it with its part map. */
    private suspend fun deleteCopies(context: Context, entry: RecordingEntry) {
        for (copy in listOfNotNull(entry.localUri, entry.driveUri)) {
            runCatching { DocumentFile.fromSingleUri(context, Uri.parse(copy))?.delete() }
        }
        RecordingCatalog.removeName(context, entry.displayName)
        RecordingDatabase.get(context).mergePartDao().deleteFor(entry.displayName)
    }

    /** The name after [primary] that neither the folder nor the catalog has yet. */
    private suspend fun freeName(context: Context, folder: DocumentFile, primary: String): String {
        val stem = primary.substringBeforeLast('.')
        val ext = primary.substringAfterLast('.', "")
        val taken = folder.listFiles().mapNotNull { it.name }.toSet()
        var by = 1
        while (true) {
            val name = MergeNaming.bumpedStem(stem, by) + if (ext.isEmpty()) "" else ".$ext"
            if (name !in taken && RecordingCatalog.contains(context, name) != true) return name
            by++
        }
    }

    private fun copyToFile(context: Context, uri: Uri, file: File) {
        context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            ?: error("Cannot open $uri")
    }

    private fun writeToFolder(context: Context, folder: DocumentFile, name: String, mime: String, file: File): Uri {
        val doc = folder.createFile(mime, name) ?: error("Could not create '$name'")
        context.contentResolver.openOutputStream(doc.uri, "w")?.use { out -> file.inputStream().use { it.copyTo(out) } }
            ?: error("Could not write '$name'")
        return doc.uri
    }

    private fun extensionOf(name: String): String = name.substringAfterLast('.', "bin").lowercase()

    private fun mimeOf(name: String): String = when (extensionOf(name)) {
        "ogg", "opus", "oga" -> "audio/ogg"
        "wav" -> "audio/wav"
        else -> "audio/mp4"
    }
}
