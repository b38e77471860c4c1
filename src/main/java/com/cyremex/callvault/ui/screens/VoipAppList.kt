package com.cyremex.callvault.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * The apps on this phone that can hold an internet (VoIP) call, for the per-app recording
 * switches: apps with a launcher entry that ask for both the microphone and the network. This app
 * itself is left out.
 */
object VoipAppList {

    /** The calling apps, sorted by their label. Blocking (package manager queries). */
    fun installedCallingApps(context: Context): List<CallingApp> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it != context.packageName && asksForCalling(pm, it) }
            .map { pkg -> CallingApp(pkg, labelOf(pm, pkg)) }
            .sortedBy { it.label.lowercase() }
    }

    private fun asksForCalling(pm: PackageManager, packageName: String): Boolean {
        val requested = runCatching {
            pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        }.getOrNull() ?: return false
        return Manifest.permission.RECORD_AUDIO in requested && Manifest.permission.INTERNET in requested
    }

    /** The app's label; its package name when the label can't be read. */
    private fun labelOf(pm: PackageManager, packageName: String): String =
        runCatching { pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString() }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: packageName
}
