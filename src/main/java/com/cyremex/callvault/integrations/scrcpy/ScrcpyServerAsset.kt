package com.cyremex.callvault.integrations.scrcpy

import android.content.Context
import com.cyremex.callvault.BuildConfig
import com.cyremex.callvault.utils.AppLogger
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * The capture server shipped in the app's assets ([BuildConfig.SCRCPY_SERVER_ASSET_NAME], scrcpy
 * [BuildConfig.SCRCPY_VERSION]): copied out where the shell user can read it, checked against
 * [BuildConfig.SCRCPY_SERVER_SHA256], and the shell command that starts it with `app_process`.
 */
object ScrcpyServerAsset {
    private const val TAG = "CV:ServerExtractor"

    /** Where the shell copy of the server lives on the phone. */
    const val DEVICE_PATH = "/data/local/tmp/callvault-scrcpy-server.jar"

    private const val MAIN_CLASS = "com.genymobile.scrcpy.Server"

    /**
     * The verified server file, copied out of the assets when it is missing or differs; null when
     * the asset is missing or its checksum does not match.
     */
    fun extract(context: Context): File? {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val target = File(dir, "scrcpy-server-v${BuildConfig.SCRCPY_VERSION}.jar")
        if (target.isFile && sha256(target) == BuildConfig.SCRCPY_SERVER_SHA256) return target
        return try {
            val tmp = File(dir, target.name + ".part")
            context.assets.open(BuildConfig.SCRCPY_SERVER_ASSET_NAME).use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            }
            val hash = sha256(tmp)
            if (hash != BuildConfig.SCRCPY_SERVER_SHA256) {
                tmp.delete()
                AppLogger.e(TAG, "The capture server asset does not match its checksum (got $hash)")
                return null
            }
            if (!tmp.renameTo(target)) throw IOException("could not move the server into place")
            // The shell user copies it from here, so it must be world-readable.
            target.setReadable(true, false)
            AppLogger.i(TAG, "Capture server v${BuildConfig.SCRCPY_VERSION} extracted (${target.length()} bytes)")
            target
        } catch (e: IOException) {
            AppLogger.e(TAG, "Could not extract the capture server: ${e.message}")
            null
        }
    }

    /**
     * The shell command that copies [server] to [DEVICE_PATH] and starts it detached, listening for
     * the app on loopback [port] and admitting only [token]; its own output is appended to [log].
     */
    fun launchCommand(server: File, port: Int, token: String, log: File): String =
        "cp ${server.absolutePath} $DEVICE_PATH && " +
            "CLASSPATH=$DEVICE_PATH setsid app_process / $MAIN_CLASS ${BuildConfig.SCRCPY_VERSION} " +
            "log_level=info video=false control=false audio=true cleanup=false " +
            "callvault_port=$port callvault_token=$token >>${log.absolutePath} 2>&1 < /dev/null &"

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
