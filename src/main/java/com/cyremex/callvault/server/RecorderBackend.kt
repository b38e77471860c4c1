package com.cyremex.callvault.server

import android.content.Context
import android.os.SystemClock
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.scrcpy.ScrcpyServerAsset
import com.cyremex.callvault.utils.AppLogger
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom

/**
 * The single front door to the privileged recorder: it picks the host by [PrivilegedMode]
 * ([BackendChoice]), checks that the recorder answers or starts it, switches mode with a verdict,
 * and reports Shizuku's state.
 */
object RecorderBackend {
    private const val TAG = "CV:RecorderBackend"
    private const val READINESS_TAG = "CV:RecorderReadiness"

    /** How long a started recorder has to answer. */
    private const val START_WAIT_MS = 10_000L
    private const val POLL_MS = 200L
    private const val HOST_LOG = "recorder-host.log"

    private val startFlight = SingleFlight<Boolean>()

    /** The folder the recorder's host writes its own output to, once known. */
    @Volatile
    private var hostLogDir: File? = null

    fun shizukuStatus(context: Context): ShizukuStatus = ShizukuStatus.of(
        isRunning = runCatching { ShizukuBackend.isRunning() }.getOrDefault(false),
        hasPermission = runCatching { ShizukuBackend.hasPermission() }.getOrDefault(false),
        isInstalled = ShizukuBackend.isInstalled(context),
    )

    /**
     * True when the recorder answers, starting it through the current mode's host when it does not.
     * Blocking; callers that arrive while a start is under way share it.
     */
    fun ensureRunning(context: Context): Boolean {
        val app = context.applicationContext
        if (RecorderConnection.connect(app)) return true
        return startFlight.run(onJoin = { AppLogger.d(TAG, "Joining a recorder start already under way") }) {
            RecorderConnection.connect(app) || start(app)
        }
    }

    /**
     * Switches the privileged mode to [target]: checks the new host (asking for Shizuku's
     * permission when the app lacks it), stops the recorder the old one started, stores the mode
     * and brings the recorder up through the new host. Blocking.
     */
    fun completeSwitch(context: Context, target: PrivilegedMode): ModeSwitchResult {
        val app = context.applicationContext
        val prefs = AppPreferences(app)
        if (target.needsShizuku) {
            when (shizukuStatus(app)) {
                ShizukuStatus.NOT_INSTALLED -> return ModeSwitchResult.problem(R.string.mode_switch_shizuku_not_installed)
                ShizukuStatus.NOT_RUNNING -> return ModeSwitchResult.problem(R.string.mode_switch_shizuku_not_running)
                ShizukuStatus.NO_PERMISSION -> if (!ShizukuBackend.askPermission()) {
                    return ModeSwitchResult.problem(R.string.mode_switch_shizuku_not_permitted)
                }
                ShizukuStatus.READY -> Unit
            }
        }
        val previous = prefs.privilegedMode
        if (previous != target) {
            // A recorder in the middle of a call is left to finish it; the next start uses the new host.
            val recording = runCatching { RecorderConnection.service?.isRecording() == true }.getOrDefault(false)
            if (!recording) {
                runCatching { RecorderConnection.service?.destroy() }
                RecorderConnection.disconnect()
            }
            if (previous.needsShizuku) ShizukuBackend.unbind()
            prefs.privilegedMode = target
            AppLogger.i(TAG, "Privileged mode: $previous -> $target")
        }
        // App-call capture follows the audio mode in the app and records through whichever recorder
        // answers, so a running recorder is all the new mode needs.
        if (!ensureRunning(app)) return ModeSwitchResult.problem(R.string.mode_switch_recorder_failed)
        return ModeSwitchResult.READY
    }

    /** Ends the recorder Shizuku hosts, and the shell service it was started from. */
    fun retireShizukuService(reason: String) {
        AppLogger.i(TAG, "Retiring the Shizuku recorder: $reason")
        runCatching { RecorderConnection.service?.destroy() }
            .onFailure { AppLogger.w(TAG, "The Shizuku recorder did not stop cleanly: ${it.message}") }
        RecorderConnection.disconnect()
        ShizukuBackend.unbind()
    }

    /** Deletes what the recorder's host wrote about its runs. */
    fun clearHostDiagnostics() {
        val dir = hostLogDir ?: return
        runCatching { File(dir, HOST_LOG).delete() }
    }

    private fun start(app: Context): Boolean {
        val mode = AppPreferences(app).privilegedMode
        val server = ScrcpyServerAsset.extract(app)
        if (server == null) {
            AppLogger.e(READINESS_TAG, "No usable capture server; the recorder cannot start")
            return false
        }
        hostLogDir = server.parentFile
        val port = freeLoopbackPort()
        val token = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        RecorderConnection.remember(app, port, token)
        val command = ScrcpyServerAsset.launchCommand(server, port, token, File(server.parentFile, HOST_LOG))
        val launched = when (BackendChoice.of(mode)) {
            BackendChoice.SHIZUKU -> ShizukuBackend.run(command)
            BackendChoice.ADB -> AdbShell.shell(app, command, "start the recorder") != null
        }
        if (!launched) {
            AppLogger.w(TAG, "The ${BackendChoice.of(mode)} host could not start the recorder")
            return false
        }
        val deadline = SystemClock.elapsedRealtime() + START_WAIT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            if (RecorderConnection.connect(app)) {
                AppLogger.i(READINESS_TAG, "Recorder started through ${BackendChoice.of(mode)}")
                return true
            }
            try {
                Thread.sleep(POLL_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        AppLogger.w(READINESS_TAG, "The recorder did not answer within ${START_WAIT_MS / 1000}s of its start")
        return false
    }

    private fun freeLoopbackPort(): Int =
        ServerSocket(0, 1, InetAddress.getByName(RecorderConnection.LOOPBACK)).use { it.localPort }
}
