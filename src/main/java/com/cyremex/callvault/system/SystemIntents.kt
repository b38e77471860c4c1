package com.cyremex.callvault.system

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import com.cyremex.callvault.R
import com.cyremex.callvault.utils.AppLogger
import java.io.File

private const val TAG = "CV:SystemIntents"

/** The Settings app's screen host and the fragment of its Wireless debugging page. */
private const val SETTINGS_PACKAGE = "com.android.settings"
private const val SUB_SETTINGS = "com.android.settings.SubSettings"
private const val WIRELESS_DEBUGGING_FRAGMENT = "com.android.settings.development.WirelessDebuggingFragment"
private const val EXTRA_SHOW_FRAGMENT = ":settings:show_fragment"

/** Developer options scroll to (and highlight) the preference named by this key. */
private const val EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key"
private const val WIRELESS_DEBUGGING_KEY = "toggle_adb_wireless"

/**
 * Puts [text] on the clipboard under [label]. From Android 13 the system shows its own
 * confirmation, so the toast is only shown on older versions.
 */
fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, R.string.general_copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }
}

/** Opens this app's details page in system settings (permissions, battery, storage). */
fun openAppSettings(context: Context) {
    start(
        context,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
    )
}

/**
 * Opens "About phone", where tapping the build number seven times unlocks developer options.
 * Falls back to the main settings screen.
 */
fun openDeviceInfoSettings(context: Context) {
    start(context, Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)) || start(context, Intent(Settings.ACTION_SETTINGS))
}

/**
 * Opens the Wireless debugging page itself. Where the Settings app does not take the direct
 * route, developer options open scrolled to the Wireless debugging entry.
 */
fun openWirelessDebugging(context: Context) {
    val direct = Intent().apply {
        component = ComponentName(SETTINGS_PACKAGE, SUB_SETTINGS)
        putExtra(EXTRA_SHOW_FRAGMENT, WIRELESS_DEBUGGING_FRAGMENT)
    }
    val developerOptions = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply {
        putExtra(EXTRA_FRAGMENT_ARG_KEY, WIRELESS_DEBUGGING_KEY)
    }
    start(context, direct) || start(context, developerOptions)
}

/** Opens the first donation page in the browser. */
fun openKofi(context: Context) = openUrl(context, R.string.support_kofi_url)

/** Opens the second donation page in the browser. */
fun openPayPal(context: Context) = openUrl(context, R.string.support_paypal_url)

/** Opens the page of the open source project this app is built on. */
fun openOriginalProjectRepo(context: Context) = openUrl(context, R.string.original_project_url)

/**
 * Hands report or log [files] to the share sheet through the app's [FileProvider], with a
 * read grant for each. Nothing happens for an empty list; a file outside the provider's paths
 * throws to the caller.
 */
fun shareLogFiles(context: Context, files: List<File>) {
    if (files.isEmpty()) return
    val uris = files.map { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it) }
    // The clip lists every URI so the read grant covers all of them.
    val clip = ClipData.newRawUri(files.first().name, uris.first()).apply {
        uris.drop(1).forEach { addItem(ClipData.Item(it)) }
    }
    val send = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).apply { putExtra(Intent.EXTRA_STREAM, uris.single()) }
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).apply { putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)) }
    }.apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, files.first().nameWithoutExtension)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = clip
    }
    AppLogger.i(TAG, "Sharing ${files.size} report file(s), ${files.sumOf { it.length() }} bytes")
    start(context, Intent.createChooser(send, context.getString(R.string.settings_bugreport_share_chooser)))
}

/** Opens the address held by the string resource [url] with ACTION_VIEW. */
private fun openUrl(context: Context, @StringRes url: Int) {
    start(context, Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(url))))
}

/**
 * Starts [intent], adding a new task outside an Activity. A missing target is logged, not
 * thrown; the result tells whether the activity was started.
 */
private fun start(context: Context, intent: Intent): Boolean {
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return runCatching { context.startActivity(intent) }
        .onFailure { AppLogger.w(TAG, "Could not open ${intent.action ?: intent.component?.className}: ${it.message}") }
        .isSuccess
}
