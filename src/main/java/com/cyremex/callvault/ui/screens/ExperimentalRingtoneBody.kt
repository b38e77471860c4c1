package com.cyremex.callvault.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences

/**
 * The experimental step's card body: whether a recording starts when the call is answered or
 * already while it rings. It writes the same preference as Settings' row.
 */
@Composable
fun ExperimentalRingtoneBody() {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    var fromAnswer by remember { mutableStateOf(prefs.isRecordFromAnswerEnabled) }
    SettingsToggleRow(
        label = stringResource(R.string.settings_record_from_answer),
        checked = fromAnswer,
        onCheckedChange = {
            fromAnswer = it
            prefs.isRecordFromAnswerEnabled = it
        },
        icon = Icons.Filled.PhoneInTalk,
        desc = stringResource(R.string.settings_record_from_answer_description),
    )
}
