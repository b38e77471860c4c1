package com.cyremex.callvault.transcription.model

import android.content.Context
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.security.MessageDigest

/**
 * The on-device model files: the installed file of each model, the `.part` file a paused or
 * running download writes, and the `.import` file an import copies into. Only a file of the
 * model's exact size counts as installed; downloads and imports check its SHA-256 before they
 * move it into place.
 */
object ModelRepository {

    private const val TAG = "CV:ModelRepository"
    private const val DIR = "models"

    /** The folder the models live in, created on first use. */
    fun modelsDir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    fun fileFor(dir: File, model: DownloadableModel): File = File(dir, model.fileName)

    fun partFileFor(dir: File, model: DownloadableModel): File = File(dir, model.fileName + ".part")

    fun importFileFor(dir: File, model: DownloadableModel): File = File(dir, model.fileName + ".import")

    fun isInstalled(dir: File, model: DownloadableModel): Boolean =
        fileFor(dir, model).let { it.isFile && it.length() == model.sizeBytes }

    fun isInstalled(context: Context, model: DownloadableModel): Boolean = isInstalled(modelsDir(context), model)

    /** The installed model file, or null when the model is not installed. */
    fun pathFor(context: Context, model: DownloadableModel): File? =
        modelsDir(context).let { dir -> fileFor(dir, model).takeIf { isInstalled(dir, model) } }

    /** The transcription models installed on this device. */
    fun installedModels(context: Context): List<DownloadableModel> =
        TranscriptionModel.entries.filter { isInstalled(context, it) }

    /** Bytes a paused or running download has kept so far. */
    fun partialBytes(context: Context, model: DownloadableModel): Long =
        partFileFor(modelsDir(context), model).length()

    /**
     * Moves a copied-in import into place when its size and SHA-256 are the model's. A file that
     * is not the model is deleted, and false is returned.
     */
    fun finalizeImport(dir: File, model: DownloadableModel): Boolean =
        publish(importFileFor(dir, model), fileFor(dir, model), model)

    /** Moves a finished download into place on the same terms as [finalizeImport]. */
    internal fun finalizeDownload(dir: File, model: DownloadableModel): Boolean =
        publish(partFileFor(dir, model), fileFor(dir, model), model)

    /**
     * Deletes the model: its installed file and any paused download or import left behind. Waits
     * for a writer of the same model to finish first.
     */
    suspend fun delete(context: Context, model: DownloadableModel) = ModelWriters.forModel(model).withLock {
        val dir = modelsDir(context)
        listOf(fileFor(dir, model), partFileFor(dir, model), importFileFor(dir, model)).forEach { it.delete() }
        AppLogger.i(TAG, "Deleted ${model.id}")
    }

    private fun publish(from: File, to: File, model: DownloadableModel): Boolean {
        val verified = from.length() == model.sizeBytes && sha256(from) == model.sha256
        if (!verified) {
            AppLogger.w(TAG, "${from.name} is not ${model.id} (${from.length()} bytes); discarded")
            from.delete()
            return false
        }
        to.delete()
        return from.renameTo(to)
    }

    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
