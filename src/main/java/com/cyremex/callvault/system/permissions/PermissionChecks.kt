package com.cyremex.callvault.system.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Whether the runtime permissions that features quietly depend on are granted. Callers skip
 * the work (a notification, a contact name, a call-log match) when a check says no.
 */
object PermissionChecks {

    /** Posting notifications needs no grant below Android 13. */
    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)

    fun hasContactsPermission(context: Context): Boolean =
        granted(context, Manifest.permission.READ_CONTACTS)

    fun hasCallLogPermission(context: Context): Boolean =
        granted(context, Manifest.permission.READ_CALL_LOG)

    fun hasPhoneStatePermission(context: Context): Boolean =
        granted(context, Manifest.permission.READ_PHONE_STATE)

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
