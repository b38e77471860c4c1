/*
 * Installs three fake packages in Robolectric's package manager, each with a launcher activity and
 * its own requested permissions. It then checks that VoipAppList.installedCallingApps returns the
 * apps that request both RECORD_AUDIO and INTERNET, as CallingApp pairs ordered by label. Notes
 * asks only for the microphone, so it is left out. The order of the requested permissions makes no
 * difference. Chat comes before Talk although it is installed second.
 */
package com.cyremex.callvault.ui.screens

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The apps offered in the per-app VoIP switches. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class VoipAppListTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each fake package gets a label, its requested permissions and a MAIN/LAUNCHER activity named
     * pkg.Main, so it counts as launchable.
     */
    private fun install(pkg: String, label: String, vararg permissions: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(
            PackageInfo().apply {
                packageName = pkg
                requestedPermissions = arrayOf(*permissions)
                applicationInfo = android.content.pm.ApplicationInfo().apply {
                    packageName = pkg
                    nonLocalizedLabel = label
                }
            },
        )
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(
            main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    @Test
    fun launchableAppsWithMicrophoneAndNetworkAreListedByLabel() {
        install("org.example.talk", "Talk", Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET)
        install("org.example.chat", "Chat", Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO)
        install("org.example.notes", "Notes", Manifest.permission.RECORD_AUDIO)

        // The order is by label, "Chat" before "Talk", and not by install order or package name.
        assertEquals(
            listOf(CallingApp("org.example.chat", "Chat"), CallingApp("org.example.talk", "Talk")),
            VoipAppList.installedCallingApps(app),
        )
    }
}
