package com.cyremex.callvault.transcription.model

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.cyremex.callvault.R
import com.cyremex.callvault.transcription.HeavyWorkNotification
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Downloads a model over HTTP into its `.part` file, resuming from the bytes already there, and
 * moves it into place once its size and SHA-256 match. A cancelled or stopped download keeps its
 * bytes for the next start. Runs as foreground work under the model's [ModelWriters] lock, with
 * the same output keys as [ModelTransferWorker].
 *
 * The address is the model's own [DownloadableModel.url]. The system property [MIRROR_PROPERTY],
 * when set, serves the same file name from another base address instead (the tests point it at
 * the local file server in stubs/).
 */
class ModelDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo =
        HeavyWorkNotification.forWork(applicationContext, R.string.heavy_work_downloading_model)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val model = modelOf(inputData)
            ?: return@withContext Result.failure().also { AppLogger.e(TAG, "Download started without a model") }
        runCatching { setForeground(getForegroundInfo()) }
            .onFailure { AppLogger.w(TAG, "Could not download ${model.id} in the foreground: ${it.message}") }
        ModelWriters.forModel(model).withLock { download(model) }
    }

    private suspend fun download(model: DownloadableModel): Result {
        val dir = ModelRepository.modelsDir(applicationContext)
        if (ModelRepository.isInstalled(dir, model)) return Result.success(finished(model))
        val part = ModelRepository.partFileFor(dir, model)
        if (!ModelDownloadPolicy.downloadFits(dir.usableSpace, part.length(), model.sizeBytes)) {
            return fail(model, ERROR_NO_SPACE)
        }
        try {
            val connection = URL(sourceUrl(model)).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            var have = part.length()
            if (have > 0) connection.setRequestProperty("Range", "bytes=$have-")
            try {
                when (val status = connection.responseCode) {
                    HttpURLConnection.HTTP_PARTIAL -> Unit
                    HttpURLConnection.HTTP_OK -> have = 0L // the server sent it whole; start over
                    HTTP_RANGE_NOT_SATISFIABLE -> Unit // the part file already holds every byte
                    else -> throw IOException("HTTP $status")
                }
                if (connection.responseCode != HTTP_RANGE_NOT_SATISFIABLE) {
                    AppLogger.i(TAG, "Downloading ${model.id} from ${ModelDownloadPolicy.mb(have)}")
                    connection.inputStream.use { input ->
                        FileOutputStream(part, have > 0).use { output ->
                            val buf = ByteArray(BUFFER_BYTES)
                            var lastPercent = -1
                            while (true) {
                                if (isStopped) {
                                    AppLogger.i(TAG, "Download of ${model.id} stopped at ${ModelDownloadPolicy.mb(have)}")
                                    return Result.failure(finished(model))
                                }
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                have += n
                                val percent = (have * 100 / model.sizeBytes.coerceAtLeast(1)).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    setProgress(workDataOf(KEY_MODEL_ID to model.id, KEY_PERCENT to percent))
                                }
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (cause: IOException) {
            AppLogger.w(TAG, "Download of ${model.id} broke off (${cause.javaClass.simpleName}: ${cause.message})")
            return if (runAttemptCount + 1 < MAX_ATTEMPTS) Result.retry() else fail(model, ERROR_NETWORK)
        }
        if (!ModelRepository.finalizeDownload(dir, model)) return fail(model, ERROR_VERIFICATION)
        AppLogger.i(TAG, "Installed ${model.id}")
        return Result.success(finished(model))
    }

    private fun fail(model: DownloadableModel, error: String): Result {
        AppLogger.w(TAG, "Download of ${model.id} failed: $error")
        return Result.failure(
            workDataOf(KEY_MODEL_ID to model.id, KEY_ERROR to error, KEY_FINISHED_AT to System.currentTimeMillis()),
        )
    }

    private fun finished(model: DownloadableModel): Data =
        workDataOf(KEY_MODEL_ID to model.id, KEY_FINISHED_AT to System.currentTimeMillis())

    companion object {
        private const val TAG = "CV:ModelDownload"

        /** Serves every model's file name from this base address instead of its own URL. */
        const val MIRROR_PROPERTY = "callvault.modelMirror"

        // The same keys and space error as ModelTransferWorker's, so the model rows read both alike.
        const val KEY_MODEL_ID = "modelId"
        const val KEY_PERCENT = "percent"
        const val KEY_ERROR = "error"
        const val KEY_FINISHED_AT = "finishedAt"

        const val ERROR_NO_SPACE = "insufficient-storage"
        const val ERROR_VERIFICATION = "verification-failed"
        const val ERROR_NETWORK = "network"

        private const val KEY_FILE_NAME = "fileName"
        private const val KEY_URL = "url"
        private const val KEY_SHA256 = "sha256"
        private const val KEY_SIZE = "sizeBytes"

        private const val HTTP_RANGE_NOT_SATISFIABLE = 416
        private const val TIMEOUT_MS = 30_000
        private const val BUFFER_BYTES = 64 * 1024
        private const val MAX_ATTEMPTS = 5

        fun workNameFor(model: DownloadableModel): String = "cv_model_download_${model.id}"

        /** A missing percent reads as null; 0 is a real percent. */
        fun percentOf(progress: Data): Int? = progress.getInt(KEY_PERCENT, -1).takeIf { it >= 0 }

        /**
         * Queues the download of [model] over [network]. A second start replaces the first; the
         * bytes already downloaded are kept, so it goes on where the first stopped.
         */
        fun enqueue(context: Context, model: DownloadableModel, network: DownloadNetwork) {
            val request = OneTimeWorkRequestBuilder<ModelDownloadWorker>()
                .setInputData(
                    workDataOf(
                        KEY_MODEL_ID to model.id,
                        KEY_FILE_NAME to model.fileName,
                        KEY_URL to model.url,
                        KEY_SHA256 to model.sha256,
                        KEY_SIZE to model.sizeBytes,
                    ),
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            if (network == DownloadNetwork.WIFI_ONLY) NetworkType.UNMETERED else NetworkType.CONNECTED,
                        )
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(workNameFor(model), ExistingWorkPolicy.REPLACE, request)
            AppLogger.i(TAG, "Queued download of ${model.id} ($network)")
        }

        /** Stops the download; its bytes stay for a later start. */
        fun cancel(context: Context, model: DownloadableModel) {
            WorkManager.getInstance(context).cancelUniqueWork(workNameFor(model))
        }

        /** The address the file is fetched from: the model's own, or the mirror's when one is set. */
        internal fun sourceUrl(model: DownloadableModel): String =
            System.getProperty(MIRROR_PROPERTY)?.takeIf { it.isNotBlank() }
                ?.let { it.trimEnd('/') + "/" + model.fileName }
                ?: model.url

        /** The model described by the input; the worker needs no catalogue to download it. */
        private fun modelOf(data: Data): DownloadableModel? {
            val id = data.getString(KEY_MODEL_ID) ?: return null
            val fileName = data.getString(KEY_FILE_NAME) ?: return null
            val url = data.getString(KEY_URL) ?: return null
            val sha256 = data.getString(KEY_SHA256) ?: return null
            val size = data.getLong(KEY_SIZE, -1L).takeIf { it > 0 } ?: return null
            return object : DownloadableModel {
                override val id = id
                override val fileName = fileName
                override val url = url
                override val sha256 = sha256
                override val sizeBytes = size
            }
        }
    }
}
