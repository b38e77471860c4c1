package com.cyremex.callvault.integrations.adb

import android.content.Context
import android.media.AudioManager
import com.cyremex.callvault.utils.AppLogger
import java.util.Locale

/**
 * The phone's default USB function, read and set through the adb shell (`svc usb`), with the
 * last value read kept for a screen to start from.
 */
object UsbDefaultConfig {
    private const val TAG = "CV:UsbDefault"
    private const val PREFS = "cv_usb_default"
    private const val KEY_MODE = "mode"

    /** The modes a user may pick. */
    val SELECTABLE: List<UsbDefaultMode> = listOf(
        UsbDefaultMode.CHARGING,
        UsbDefaultMode.FILE_TRANSFER,
        UsbDefaultMode.PTP,
        UsbDefaultMode.TETHERING,
        UsbDefaultMode.MIDI,
    )

    /** Charging only: plugging in then starts no data mode that could turn debugging off. */
    val RECOMMENDED: UsbDefaultMode = UsbDefaultMode.CHARGING

    /** The last mode read or set; UNKNOWN before any. */
    fun cached(context: Context): UsbDefaultMode =
        prefs(context).getString(KEY_MODE, null)
            ?.let { name -> UsbDefaultMode.entries.firstOrNull { it.name == name } }
            ?: UsbDefaultMode.UNKNOWN

    /** Reads the mode through the shell (blocking); the cached one when the shell cannot say. */
    fun readViaShell(context: Context): UsbDefaultMode {
        val reply = AdbShell.shell(context, "svc usb getFunctions", "reading the default USB mode")
            ?: return cached(context)
        val mode = parse(reply)
        if (mode == UsbDefaultMode.UNKNOWN) {
            AppLogger.w(TAG, "Unreadable USB functions: ${reply.trim().take(80)}")
            return cached(context)
        }
        store(context, mode)
        return mode
    }

    /**
     * Sets [mode] through the shell (blocking) and reads it back. Refused during a call, since
     * switching USB functions can restart adbd under the recorder.
     */
    fun setViaShell(context: Context, mode: UsbDefaultMode): UsbSetResult {
        if (mode == UsbDefaultMode.UNKNOWN) return UsbSetResult.UNAVAILABLE
        if (inCall(context)) {
            AppLogger.i(TAG, "Not changing the USB mode during a call")
            return UsbSetResult.BUSY_RECORDING
        }
        val command = "svc usb setFunctions ${mode.svcArg}".trim()
        AdbShell.shell(context, command, "setting the default USB mode") ?: return UsbSetResult.UNAVAILABLE
        val now = readViaShell(context)
        AppLogger.i(TAG, "USB mode set to $mode; it reads $now")
        return if (now == mode) UsbSetResult.APPLIED else UsbSetResult.UNAVAILABLE
    }

    /** `svc usb getFunctions` prints the functions, e.g. "mtp", "none" or "mtp,adb". */
    internal fun parse(reply: String): UsbDefaultMode {
        val functions = reply.lowercase(Locale.ROOT)
            .split(',', ' ', '\n', '\r', '\t')
            .filter { it.isNotBlank() }
        if (functions.isEmpty()) return UsbDefaultMode.UNKNOWN
        val data = functions.filter { it != "adb" && it != "none" }
        if (data.isEmpty()) return if (functions.all { it == "adb" }) UsbDefaultMode.DEBUGGING_ONLY else UsbDefaultMode.CHARGING
        return UsbDefaultMode.entries.firstOrNull { it.svcArg.isNotEmpty() && it.svcArg == data.first() }
            ?: UsbDefaultMode.UNKNOWN
    }

    private fun inCall(context: Context): Boolean {
        val mode = runCatching { context.getSystemService(AudioManager::class.java)?.mode }.getOrNull()
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }

    private fun store(context: Context, mode: UsbDefaultMode) {
        prefs(context).edit().putString(KEY_MODE, mode.name).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
