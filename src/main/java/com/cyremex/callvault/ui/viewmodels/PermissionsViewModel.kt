/*
 * Drives one step of the onboarding permission sequence per grant press: it picks the first
 * missing item in a fixed order and requests it through callbacks supplied by the screen. The ADB
 * step is handled here instead, trying to connect on the IO dispatcher within the view model's
 * scope and starting the pairing service if that fails. Callers pass a fresh status each time, so
 * the order of checks decides which step comes next.
 */
package com.cyremex.callvault.ui.viewmodels

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyremex.callvault.integrations.adb.AdbPairingService
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.onboarding.OnboardingStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PermissionsViewModel(application: Application) : AndroidViewModel(application) {

        internal val appContext: Context = application.applicationContext

    fun onGrantAccess(
        status: OnboardingStatus.Status,
        requestRuntimePermission: (String) -> Unit,
        launchFolderPicker: () -> Unit,
        onRequestBatteryExemption: () -> Unit,
        onPermissionGranted: () -> Unit,
    ) {
        // Only the first unmet condition acts, and later ones wait for a later press; if every
        // flag is set, nothing is requested.
        when {
            !status.notificationsGranted -> requestRuntimePermission(Manifest.permission.POST_NOTIFICATIONS)
            !status.adbConnected -> setupAdb(onPermissionGranted)
            !status.contactsGranted -> requestRuntimePermission(Manifest.permission.READ_CONTACTS)
            !status.phoneStateGranted -> requestRuntimePermission(Manifest.permission.READ_PHONE_STATE)
            !status.callLogGranted -> requestRuntimePermission(Manifest.permission.READ_CALL_LOG)
            !status.batteryExempted -> onRequestBatteryExemption()
        }
        // Advance unconditionally
        onPermissionGranted()
    }

        private fun setupAdb(onDone: () -> Unit) {
        viewModelScope.launch {
            // ensureConnected runs off the main thread inside the AdbShell wrappers, and its
            // boolean result decides whether pairing is started.
            val connected = withContext(Dispatchers.IO) {
                AdbShell.asUserRequest {
                    AdbShell.asAdbUser(appContext, "the permissions screen") { AdbShell.ensureConnected(appContext) }
                }
            }
            if (!connected) AdbPairingService.start(appContext)
            // Advance past ADB whether it connected or we handed off to the pairing
            // service.
            onDone()
        }
    }
}
