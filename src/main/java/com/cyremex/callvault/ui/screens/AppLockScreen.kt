/*
 * Draws the locked screen inside the app theme: a full-screen surface in the background colour,
 * and, when the door is shown, a centred column with the app name, a locked message and a button
 * that calls the unlock callback. The composable keeps no state of its own, so the caller decides
 * what unlocking means.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.ui.theme.CallVaultTheme

/**
 * The app's screen behind the lock, drawn on the themed background:
 *  - [showDoor] true: the "App is locked" door with a button that calls [onUnlock];
 *  - [showDoor] false: only the themed background, with no door.
 */
@Composable
fun AppLockScreen(onUnlock: () -> Unit, showDoor: Boolean = true) {
    CallVaultTheme {
        // The surface fills the screen whether or not the door is shown, so the background colour
        // always covers the whole screen.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // When this is false, only the plain background is drawn.
            if (showDoor) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
                    Text(
                        stringResource(R.string.app_lock_locked),
                        modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The button only invokes onUnlock; verifying the user and leaving this screen
                    // are left to the caller.
                    Button(onClick = onUnlock) { Text(stringResource(R.string.app_lock_open_app)) }
                }
            }
        }
    }
}
