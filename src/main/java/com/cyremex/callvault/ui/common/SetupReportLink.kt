/*
 * Wraps a setup screen so its content fills the height left over, with a centred report link
 * pinned below it. Tapping the link starts a coroutine that sets a busy flag, which swaps the
 * label and disables further taps. It then asks DebugReportBuilder for a pair of files. If the
 * first file exists, both non-null files are shared. Otherwise a Toast says there is nothing yet.
 * The flag is cleared at the end in every case.
 */
package com.cyremex.callvault.ui.common

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.system.shareLogFiles
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.launch

/**
 * Lays out setup screen [content] above a "send a report" link that builds a
 * debug report via [DebugReportBuilder.build] and shares the resulting files,
 * or shows a Toast when there is nothing to share yet.
 */
@Composable
fun SetupScreenWithReportLink(
    content: @Composable () -> Unit,
) {
    // The padding for the navigation bar and the keyboard sits on the outer column, so the link
    // stays above the system bar and the on-screen keyboard instead of being drawn under them.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .imePadding()
    ) {
        // With weight 1 the content gets all the height the link does not use, which keeps the
        // link at the bottom however short the content is.
        Box(modifier = Modifier.weight(1f)) {
            content()
        }
        SetupReportLink()
    }
}

@Composable
private fun SetupReportLink() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This single remembered flag drives both the label and the clickable's enabled state, so a
    // second tap cannot start another build while one is running.
    var isBusy by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The 48 dp minimum height gives the link a full touch target. The click lambda is
            // remembered on scope and context, so it is rebuilt only when one of those changes.
            Text(
                text = if (isBusy)
                    stringResource(R.string.setup_report_preparing)
                else
                    stringResource(R.string.setup_report_link),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .testTag("setup_report_link")
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(
                        enabled = !isBusy,
                        role = Role.Button,
                        onClick = remember(scope, context) {
                            {
                                // The coroutine runs in the scope of this composition, so a build
                                // still running is cancelled if the link leaves the screen.
                                scope.launch {
                                    isBusy = true
                                    try {
                                        // Only the first element decides whether there is anything
                                        // to share. The second is an optional addition.
                                        val (onDevice, extra) = DebugReportBuilder.build(context)
                                        if (onDevice != null) {
                                            // Logged only now: a journal line written before the
                                            // build would leave it never finding nothing to report.
                                            AppLogger.i(TAG, "Send a report tapped on a setup screen")
                                            // listOfNotNull drops a null extra, so either one or
                                            // two files are passed to the share call.
                                            shareLogFiles(context, listOfNotNull(onDevice, extra))
                                        } else {
                                            // Nothing to share yet.
                                            Toast.makeText(
                                                context,
                                                R.string.settings_bugreport_share_empty,
                                                Toast.LENGTH_LONG,
                                            ).show()
                                        }
                                    } finally {
                                        // Running this in finally clears the flag even when the
                                        // build throws or the coroutine is cancelled, so the link
                                        // is not left disabled.
                                        isBusy = false
                                    }
                                }
                            }
                        },
                    )
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Log lines from the report tap carry this tag.
 */
private const val TAG = "CV:SetupReport"
