package com.cyremex.callvault.transcription.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.cyremex.callvault.R
import com.cyremex.callvault.transcription.HeavyWorkNotification
import com.cyremex.callvault.utils.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Imports an on-device model from a document the user picked, and backs an installed one up to a
 * document they picked.
 *
 * An import is checked against the catalogue by size (and, where the size names another model, by
 * hash) before anything is copied, and is copied and published under the model's [ModelWriters]
 * lock. A backup streams the installed file out to the chosen document.
 */
class ModelTransferWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * The notification text depends on the op, so backups and imports read differently.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = HeavyWorkNotification.forWork(
        applicationContext,
        if (inputData.getString(KEY_OP) == OP_BACKUP) R.string.heavy_work_backing_up_model
        else R.string.heavy_work_importing_model,
    )

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // An id that is not in the catalogue fails outright rather than retrying, because a retry
        // would not find it either.
        val model = ModelTransfer.catalogue().firstOrNull { it.id == inputData.getString(KEY_MODEL_ID) }
        val uri = inputData.getString(KEY_URI)?.let(Uri::parse)
        if (model == null || uri == null) {
            AppLogger.e(TAG, "Transfer started without a known model or a uri (model=${inputData.getString(KEY_MODEL_ID)}); nothing to do")
            return@withContext Result.failure()
        }

        // Failing to run in the foreground is logged; the transfer runs anyway.
        setForegroundOrLog(model)

        // An unknown op is checked only after the foreground call, which makes no difference to a
        // failed run.
        when (inputData.getString(KEY_OP)) {
            OP_IMPORT -> importModel(model, uri)
            OP_BACKUP -> backupModel(model, uri)
            else -> {
                AppLogger.e(TAG, "Transfer of ${model.id} started with no known op")
                Result.failure()
            }
        }
    }

    private suspend fun setForegroundOrLog(model: DownloadableModel) {
        runCatching { setForeground(getForegroundInfo()) }.onFailure { cause ->
            AppLogger.w(TAG, "Could not run the ${model.id} transfer in the foreground: ${cause.message}")
        }
    }

    private suspend fun importModel(model: DownloadableModel, uri: Uri): Result {
        val started = SystemClock.elapsedRealtime()
        // The grant is released in a finally so every outcome is covered. A run stopped by the
        // system keeps it for the retry, and a run stopped because the user cancelled releases it.
        try {
            // The per-model lock covers the installed check, the copy and the publish, so no other
            // writer for this model can publish between the check and finalizeImport.
            return ModelWriters.forModel(model).withLock {
                val dir = ModelRepository.modelsDir(applicationContext)
                val part = ModelRepository.importFileFor(dir, model)
                try {
                    importUnderLock(dir, part, model, uri, started)
                } catch (cause: CancellationException) {
                    // Log how much had been copied before the stop, then discard it.
                    val discarded = part.length()
                    part.delete()
                    log("import", model, "stopped (${stopReasonName()})", discarded, started)
                    // The cancellation is rethrown so WorkManager sees the run as stopped, not as
                    // a failure.
                    throw cause
                } catch (cause: SecurityException) {
                    fail("import", model, ERROR_UNREADABLE, started, cause)
                } catch (cause: ModelTransfer.LongerThanExpectedException) {
                    // The picked file is larger than this model is, so it cannot be the right file.
                    fail("import", model, ERROR_WRONG_FILE, started, cause)
                } catch (cause: java.io.IOException) {
                    // This also catches the FileNotFoundException thrown when the provider returns
                    // no stream.
                    fail("import", model, ERROR_UNREADABLE, started, cause)
                } catch (cause: IllegalArgumentException) {
                    // The provider handed back something that is not a file we can open.
                    fail("import", model, ERROR_UNREADABLE, started, cause)
                } catch (cause: UnsupportedOperationException) {
                    fail("import", model, ERROR_UNREADABLE, started, cause)
                } finally {
                    // This runs on every outcome, so the import file never outlives the run.
                    // Deleting a file that is already gone is harmless.
                    part.delete()
                }
            }
        } finally {
            // A run WorkManager will retry keeps its grant, unless the user cancelled this import.
            if (shouldReleaseGrant(cancelledImports, model.id, isStopped)) releaseGrant(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun importUnderLock(
        dir: File,
        part: File,
        model: DownloadableModel,
        uri: Uri,
        started: Long,
    ): Result {
        // An installed model succeeds without reading the picked file, and the grant is still
        // released.
        if (ModelRepository.isInstalled(dir, model)) {
            log("import", model, "already installed", 0L, started)
            return Result.success()
        }

        // Refuse before copying a byte when the picked file's size says it is not this model.
        when (val check = ModelTransfer.checkSize(pickedSize(uri), model, ModelTransfer.catalogue())) {
            ModelTransfer.ImportCheck.SizeMatches -> Unit
            ModelTransfer.ImportCheck.WrongFile ->
                return fail("import", model, ERROR_WRONG_FILE, started)
            is ModelTransfer.ImportCheck.OtherModel ->
                return otherModelOrWrong(model, check.model, uri, started)
        }

        // The import file is cleared before use.
        part.delete() // clear whatever a previous attempt left behind
        val partial = ModelRepository.partFileFor(dir, model)
        // The paused download's bytes are passed to importRoom so they can count as reclaimable
        // space.
        val paused = partial.length()
        val free = dir.usableSpace
        val room = ModelDownloadPolicy.importRoom(free, paused, model.sizeBytes)
        AppLogger.i(
            TAG,
            "Import room for ${model.id}: free=${ModelDownloadPolicy.mb(free)} paused=${ModelDownloadPolicy.mb(paused)} -> $room",
        )
        when (room) {
            ModelDownloadPolicy.ImportRoom.FITS -> Unit
            ModelDownloadPolicy.ImportRoom.NO_ROOM ->
                return fail("import", model, ERROR_NO_SPACE, started)
            ModelDownloadPolicy.ImportRoom.FITS_IF_PARTIAL_DISCARDED -> {
                // This model's paused download is given up only to make room for the import.
                if (!partial.delete()) return fail("import", model, ERROR_NO_SPACE, started)
                log("import", model, "discarded the paused download to make room", paused, started)
            }
        }

        val copied = applicationContext.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw java.io.FileNotFoundException("provider returned no stream")
            FileOutputStream(part).use { output ->
                ModelTransfer.copyAndHash(
                    input, output,
                    expectedSize = model.sizeBytes,
                    onProgress = { percent -> publish(model, percent.toInt()) },
                    isStopped = { isStopped },
                )
            }
        }

        return if (ModelRepository.finalizeImport(dir, model)) {
            log("import", model, "installed", copied.bytes, started)
            Result.success()
        } else {
            // The copied file did not pass the repository's check and was not published.
            fail("import", model, ERROR_WRONG_FILE, started)
        }
    }

    /**
     * Called when the picked file's size is that of [other] rather than [target]: hashes it to
     * tell whether it really is [other] or just the wrong file.
     */
    private fun otherModelOrWrong(
        target: DownloadableModel,
        other: DownloadableModel,
        uri: Uri,
        started: Long,
    ): Result {
        val sha256 = applicationContext.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw java.io.FileNotFoundException("provider returned no stream")
            // The file is read a second time here, only to hash it. Hashing stops when the run is
            // stopped.
            ModelTransfer.hashOnly(input) { isStopped }
        }
        // A size match alone does not prove the file is the other model, so the hash decides.
        if (sha256 != other.sha256) return fail("import", target, ERROR_WRONG_FILE, started)

        log("import", target, "failed $ERROR_OTHER_MODEL (is ${other.id})", 0L, started)
        // The other model's id is returned so the caller can name the model that was actually
        // picked.
        return Result.failure(workDataOf(KEY_MODEL_ID to target.id, KEY_ERROR to ERROR_OTHER_MODEL, KEY_OTHER_MODEL_ID to other.id, KEY_FINISHED_AT to System.currentTimeMillis()))
    }

    /** The size the picker reported, or [UNKNOWN_SIZE] when it reported none. */
    private fun pickedSize(uri: Uri): Long =
        applicationContext.contentResolver
            .query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else UNKNOWN_SIZE }
            ?: UNKNOWN_SIZE

    private fun backupModel(model: DownloadableModel, uri: Uri): Result {
        val started = SystemClock.elapsedRealtime()
        val source = ModelRepository.pathFor(applicationContext, model)
        // This is set only after the byte count matches the model, and the finally block deletes
        // the document while it is false.
        var complete = false
        try {
            // This return is inside the try, so the finally block still runs. Since the run was
            // not stopped, it deletes the picked document and releases the grant.
            if (source == null) return fail("backup", model, ERROR_WRITE_FAILED, started)

            val output = applicationContext.contentResolver.openOutputStream(uri, "w")
                ?: throw java.io.FileNotFoundException("provider returned no stream")
            val result = output.use { out ->
                java.io.FileInputStream(source).use { input ->
                    ModelTransfer.copyAndHash(
                        input, out,
                        expectedSize = model.sizeBytes,
                        onProgress = { percent -> publish(model, percent.toInt()) },
                        isStopped = { isStopped },
                    )
                }
            }

            // A copy shorter or longer than the model is not a backup.
            if (result.bytes != model.sizeBytes) return fail("backup", model, ERROR_WRITE_FAILED, started)

            complete = true
            log("backup", model, "written", result.bytes, started)
            return Result.success()
        } catch (cause: CancellationException) {
            // The copied byte count is not known at this point, so 0 is logged.
            log("backup", model, "stopped (${stopReasonName()})", 0L, started)
            throw cause
        } catch (cause: SecurityException) {
            return fail("backup", model, ERROR_WRITE_FAILED, started, cause)
        } catch (cause: java.io.IOException) {
            return fail("backup", model, ERROR_WRITE_FAILED, started, cause)
        } catch (cause: IllegalArgumentException) {
            // The provider handed back something we cannot write to.
            return fail("backup", model, ERROR_WRITE_FAILED, started, cause)
        } catch (cause: UnsupportedOperationException) {
            return fail("backup", model, ERROR_WRITE_FAILED, started, cause)
        } finally {
            // A run the system will retry keeps its document, because the retry opens the same uri
            // for writing again.
            if (!complete && !willRunAgain()) {
                // Nothing will retry this backup, so the incomplete document is removed.
                runCatching { DocumentsContract.deleteDocument(applicationContext.contentResolver, uri) }
            }
            if (shouldReleaseGrant(cancelledBackups, model.id, isStopped)) releaseGrant(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    private fun publish(model: DownloadableModel, percent: Int) {
        // Progress is not awaited, so a percent can still be sent after the run has finished.
        setProgressAsync(workDataOf(KEY_MODEL_ID to model.id, KEY_PERCENT to percent))
    }

    private fun releaseGrant(uri: Uri, flags: Int) {
        // A grant that cannot be released is not worth failing the transfer for.
        runCatching { applicationContext.contentResolver.releasePersistableUriPermission(uri, flags) }
    }

    /** Whether WorkManager stopped this run for a reason other than cancellation, so it will run again. */
    private fun willRunAgain(): Boolean = isStopped && stopReason != WorkInfo.STOP_REASON_CANCELLED_BY_APP

    /** For the log: a cancelled transfer and one stopped for another reason say different things. */
    private fun stopReasonName(): String =
        if (stopReason == WorkInfo.STOP_REASON_CANCELLED_BY_APP) "cancelled" else "reason $stopReason"

    private fun fail(
        op: String,
        model: DownloadableModel,
        error: String,
        started: Long,
        cause: Throwable? = null,
    ): Result {
        // Only the exception's class name goes into the log.
        val detail = cause?.let { " (${it.javaClass.simpleName})" }.orEmpty()
        log(op, model, "failed $error$detail", 0L, started)
        // KEY_FINISHED_AT is wall-clock time, unlike started, which only measures durations.
        return Result.failure(workDataOf(KEY_MODEL_ID to model.id, KEY_ERROR to error, KEY_FINISHED_AT to System.currentTimeMillis()))
    }

    private fun log(op: String, model: DownloadableModel, outcome: String, bytes: Long, started: Long) {
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the duration.
        val ms = SystemClock.elapsedRealtime() - started
        AppLogger.i(TAG, "op=$op model=${model.id} $outcome bytes=$bytes ms=$ms")
    }

    companion object {
        private const val TAG = "CV:ModelTransfer"

        /**
         * Whether a run should release its URI grant: always when it was not stopped, and when it
         * was, only if the user cancelled this model's transfer. The cancellation mark is cleared
         * either way.
         */
        internal fun shouldReleaseGrant(
            cancelled: MutableSet<String>,
            modelId: String,
            isStopped: Boolean,
        ): Boolean = cancelled.remove(modelId) || !isStopped

        /** Ids of models whose import or backup the user cancelled. */
        private val cancelledImports: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val cancelledBackups: MutableSet<String> = ConcurrentHashMap.newKeySet()

        private const val OP_IMPORT = "import"
        private const val OP_BACKUP = "backup"

        const val KEY_MODEL_ID = "modelId"
        const val KEY_PERCENT = "percent"
        const val KEY_ERROR = "error"
        const val KEY_FINISHED_AT = "finishedAt"
        const val KEY_OTHER_MODEL_ID = "otherModelId"

        const val ERROR_UNREADABLE = "unreadable"
        const val ERROR_WRITE_FAILED = "write-failed"
        const val ERROR_NO_SPACE = "insufficient-storage"
        /** The picked file is not this model, and is not any model this app knows about. */
        const val ERROR_WRONG_FILE = "wrong-file"
        /** The picked file is a different model this app does know about. */
        const val ERROR_OTHER_MODEL = "other-model"

        /**
         * Sizes are never negative, so -1 cannot be mistaken for a reported size.
         */
        private const val UNKNOWN_SIZE = -1L

        private const val KEY_OP = "op"
        private const val KEY_URI = "uri"

        /**
         * Imports and backups have separate names, so cancelling or replacing one never touches
         * the other.
         */
        fun importWorkName(model: DownloadableModel): String = "cv_model_import_${model.id}"

        fun backupWorkName(model: DownloadableModel): String = "cv_model_backup_${model.id}"

        /** `REPLACE`: a second tap starts over rather than racing. */
        fun enqueueImport(context: Context, model: DownloadableModel, source: Uri) {
            // A mark left by an earlier cancel is cleared first. Otherwise this run, if the system
            // stopped it, would release a grant its retry still needs.
            cancelledImports.remove(model.id)
            val request = OneTimeWorkRequestBuilder<ModelTransferWorker>()
                .setInputData(inputFor(model, OP_IMPORT, source))
                .build()
            // REPLACE stops a running import for this model. Its mark has just been cleared, so
            // that stopped run keeps its grant.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(importWorkName(model), ExistingWorkPolicy.REPLACE, request)
            AppLogger.i(TAG, "Queued import of ${model.id}")
        }

        fun enqueueBackup(context: Context, model: DownloadableModel, target: Uri) {
            // A mark left by an earlier cancel is cleared first, as for imports, so a system stop
            // keeps the grant.
            cancelledBackups.remove(model.id)
            val request = OneTimeWorkRequestBuilder<ModelTransferWorker>()
                .setInputData(inputFor(model, OP_BACKUP, target))
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(backupWorkName(model), ExistingWorkPolicy.REPLACE, request)
            AppLogger.i(TAG, "Queued backup of ${model.id}")
        }

        /** Marks the import as cancelled, so the stopped run releases its grant, and cancels it. */
        fun cancelImport(context: Context, model: DownloadableModel) {
            // The mark goes in before the cancel, so the stopped run already sees it when its
            // finally block decides whether to release the grant.
            cancelledImports.add(model.id)
            WorkManager.getInstance(context).cancelUniqueWork(importWorkName(model))
        }

        fun cancelBackup(context: Context, model: DownloadableModel) {
            cancelledBackups.add(model.id)
            WorkManager.getInstance(context).cancelUniqueWork(backupWorkName(model))
        }

        /**
         * A missing percent reads as -1 and becomes null. A value of 0 is a real percent.
         */
        fun percentOf(progress: Data): Int? = progress.getInt(KEY_PERCENT, -1).takeIf { it >= 0 }

        private fun inputFor(model: DownloadableModel, op: String, uri: Uri): Data = workDataOf(
            KEY_MODEL_ID to model.id,
            KEY_OP to op,
            KEY_URI to uri.toString(),
        )
    }
}
