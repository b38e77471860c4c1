package com.cyremex.callvault.onboarding

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.integrations.adb.AdbShell

/**
 * Reads how far onboarding has come: the disclaimer, each permission the
 * permissions screen asks for, and the setup wizard.
 */
object OnboardingStatus {

    /**
     * A snapshot of onboarding progress. Compared with `!=` to tell whether
     * a fresh reading differs from the one shown.
     */
    data class Status(
        val disclaimerAccepted: Boolean,
        val notificationsGranted: Boolean,
        /** The ADB step is done: the app holds WRITE_SECURE_SETTINGS, granted over ADB (or Shizuku). */
        val adbConnected: Boolean,
        val contactsGranted: Boolean,
        val phoneStateGranted: Boolean,
        val callLogGranted: Boolean,
        val batteryExempted: Boolean,
        /** A recordings folder has been chosen. */
        val folderSelected: Boolean,
        val wizardCompleted: Boolean,
    ) {
        /**
         * Every permission the permissions screen asks for is granted and ADB
         * is connected. The disclaimer, the folder and the wizard are steps of
         * their own and don't count here.
         */
        fun isComplete(): Boolean =
            notificationsGranted && adbConnected && contactsGranted &&
                phoneStateGranted && callLogGranted && batteryExempted
    }

    /** Reads the current status from [prefs] and the permissions the app holds. */
    fun getStatus(context: Context, prefs: AppPreferences): Status {
        val powerManager = context.getSystemService(PowerManager::class.java)
        return Status(
            disclaimerAccepted = prefs.disclaimerAccepted,
            // Before Android 13 notifications need no runtime permission.
            notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                isGranted(context, Manifest.permission.POST_NOTIFICATIONS),
            adbConnected = AdbShell.hasWriteSecureSettings(context),
            contactsGranted = isGranted(context, Manifest.permission.READ_CONTACTS),
            phoneStateGranted = isGranted(context, Manifest.permission.READ_PHONE_STATE),
            callLogGranted = isGranted(context, Manifest.permission.READ_CALL_LOG),
            batteryExempted = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true,
            folderSelected = prefs.recordingFolderUri != null,
            wizardCompleted = prefs.wizardCompleted,
        )
    }

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
