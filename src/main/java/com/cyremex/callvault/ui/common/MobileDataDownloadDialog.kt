/*
 * Asks the user whether a model download should wait for Wi-Fi or use mobile data, then passes the
 * answer to a start callback supplied by the caller. A stateless dialog draws the two choices. The
 * remembered prompt keeps at most one held request in Compose state and shows the dialog while
 * that request is set. On each tap it reads DownloadNetworkChoice to decide whether to ask at all.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.transcription.model.DownloadNetworkChoice

/**
 * Wait for Wi-Fi sits in the filled confirm slot and mobile data in the outlined dismiss slot, so
 * tapping outside the dialog calls onDismiss, which starts neither.
 */
@Composable
fun MobileDataDownloadDialog(
    sizeText: String,
    onWaitForWifi: () -> Unit,
    onUseMobileData: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onWaitForWifi,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) { Text(stringResource(R.string.mobile_data_wait_for_wifi)) }
        },
        dismissButton = {
            OutlinedButton(onClick = onUseMobileData) {
                Text(stringResource(R.string.mobile_data_download_now))
            }
        },
        icon = { Icon(Icons.Default.CellTower, contentDescription = null) },
        title = { Text(stringResource(R.string.mobile_data_download_title)) },
        text = { Text(stringResource(R.string.mobile_data_download_body, sizeText)) }
    )
}

/**
 * Wrap a model-download tap so it respects the data preference. Returns a lambda a call site
 * swaps in for its plain start handler: it either starts the download for Wi-Fi only right away,
 * or holds it as a [PendingDownload] and shows [MobileDataDownloadDialog] here, starting it with
 * the network the user picks.
 */
@Composable
fun rememberMobileDataDownloadPrompt(): (sizeText: String, start: (DownloadNetwork) -> Unit) -> Unit {
    // The context is the only key for the returned lambda, so a new context yields a new handler.
    val context = LocalContext.current
    // A second ASK tap before the user answers replaces the held request, and the replaced start
    // is never called.
    var pending by remember { mutableStateOf<PendingDownload?>(null) }

    // Both choices clear pending before calling start, so a start that sets up a new prompt keeps
    // it; remember(d) ties each callback to the request it shows.
    pending?.let { d ->
        MobileDataDownloadDialog(
            sizeText = d.sizeText,
            onWaitForWifi = remember(d) {
                { pending = null; d.start(DownloadNetwork.WIFI_ONLY) }
            },
            onUseMobileData = remember(d) {
                { pending = null; d.start(DownloadNetwork.ANY) }
            },
            onDismiss = remember { { pending = null } }
        )
    }

    return remember(context) {
        { sizeText: String, start: (DownloadNetwork) -> Unit ->
            when (DownloadNetworkChoice.current(context)) {
                // No dialog here: start runs at once with WIFI_ONLY.
                DownloadNetworkChoice.Decision.QUEUE_UNMETERED -> start(DownloadNetwork.WIFI_ONLY)
                // Nothing starts yet; setting pending recomposes this function, which then shows
                // the dialog.
                DownloadNetworkChoice.Decision.ASK -> pending = PendingDownload(sizeText, start)
            }
        }
    }
}
