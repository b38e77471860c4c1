/*
 * Shows the Honor dialer recording hint, then either a ready message or the settings that still
 * need changing. HonorDialerSetup.missing decides which settings are missing, using the saved
 * folder, codec and storage target, and the result is recomputed only when refreshKey changes.
 * Each setting is named by a "section ▸ row" label from settingPath.
 */
package com.cyremex.callvault.ui.common

import android.provider.DocumentsContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.utils.HonorDialerSetup

@Composable
fun HonorDialerHint(
    refreshKey: Any? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on refreshKey, so preferences are read once per key value rather than on every
    // recomposition, and a new key is the only trigger for a fresh check.
    val missing = remember(refreshKey) {
        val prefs = AppPreferences(context)
        val treeUri = prefs.recordingFolderUri
        val paramId = treeUri?.let {
            // getTreeDocumentId throws for a URI that is not a document tree, and runCatching
            // turns that into null. paramId is also null when no folder is saved.
            runCatching { DocumentsContract.getTreeDocumentId(it) }.getOrNull()
        }
        HonorDialerSetup.missing(paramId, prefs.audioCodec, prefs.storageTarget)
    }
    val folderLabel = settingPath(R.string.settings_group_save_and_sync, R.string.settings_recording_folder_label)
    val codecLabel = settingPath(R.string.settings_group_sound_and_names, R.string.settings_audio_codec)
    val storageLabel = settingPath(R.string.settings_group_save_and_sync, R.string.settings_storage_target_label)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = stringResource(
                R.string.honor_dialer_hint,
                "/storage/emulated/0/Sounds/CallRecord",
                folderLabel,
                codecLabel
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        if (missing.isEmpty()) {
            Text(
                text = stringResource(R.string.honor_dialer_ready),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // The when has no else branch, so it must cover every Missing value. For example,
            // [FOLDER, CODEC] becomes the folder and codec labels joined by "; ".
            val names = missing.map { missingKey ->
                when (missingKey) {
                    HonorDialerSetup.Missing.FOLDER -> folderLabel
                    HonorDialerSetup.Missing.CODEC -> codecLabel
                    HonorDialerSetup.Missing.STORAGE_TARGET -> storageLabel
                }
            }
            Text(
                text = stringResource(R.string.honor_dialer_missing, names.joinToString("; ")),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Joins a section name and a row name with " ▸ ", so section "A" and row "B" give "A ▸ B". It is
 * composable because stringResource needs composition.
 */
@Composable
private fun settingPath(sectionRes: Int, rowRes: Int): String =
    stringResource(sectionRes) + " ▸ " + stringResource(rowRes)
