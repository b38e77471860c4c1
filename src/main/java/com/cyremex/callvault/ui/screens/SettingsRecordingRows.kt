/*
 * Composable settings rows for call recording. Each row reads one value from AppPreferences inside
 * remember keyed on updateTrigger, draws a toggle, a contact-filter selector or a navigation row,
 * and sends user changes to SettingsActions. Because values are cached per trigger value, a row
 * shows a changed preference only after the caller passes a new updateTrigger. Writing through
 * actions does not by itself re-read preferences.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource

import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.common.FileNameFormatDialog
import com.cyremex.callvault.ui.viewmodels.SettingsActions
import com.cyremex.callvault.utils.CustomFileNameTemplate
import com.cyremex.callvault.utils.fileNameTemplateExample
import com.cyremex.callvault.utils.presetForTemplateOrFirst

@Composable
internal fun CarrierRecordingRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Read once per updateTrigger value. Recompositions with the same trigger reuse the cached
    // boolean, so the switch stays at the old value until the trigger changes, even after
    // setCarrierRecording runs.
    val enabled = remember(updateTrigger) { preferences.isCarrierRecordingEnabled }
    SettingsToggleRow(
        label = stringResource(R.string.settings_carrier_recording),
        checked = enabled,
        onCheckedChange = { actions.setCarrierRecording(it) },
        icon = Icons.Default.Smartphone,
        desc = stringResource(R.string.settings_carrier_recording_description)
    )
}

@Composable
internal fun AutoRecordIncomingRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Cached the same way as the carrier toggle. Unlike that row, no description is passed, so the
    // row shows only the label and the icon.
    val enabled = remember(updateTrigger) { preferences.isAutoRecordIncomingEnabled }
    SettingsToggleRow(
        label = stringResource(R.string.settings_auto_record_incoming),
        checked = enabled,
        onCheckedChange = { actions.setAutoRecordIncoming(it) },
        icon = Icons.AutoMirrored.Filled.CallReceived
    )
}

@Composable
internal fun AutoRecordOutgoingRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Outgoing counterpart of the incoming auto-record row. It reads its own preference and calls
    // its own setter, so the two directions are stored separately.
    val enabled = remember(updateTrigger) { preferences.isAutoRecordOutgoingEnabled }
    SettingsToggleRow(
        label = stringResource(R.string.settings_auto_record_outgoing),
        checked = enabled,
        onCheckedChange = { actions.setAutoRecordOutgoing(it) },
        icon = Icons.AutoMirrored.Filled.CallMade
    )
}

@Composable
internal fun RecordFromAnswerRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Refreshed only when updateTrigger changes. The description string explains the option under
    // the label.
    val enabled = remember(updateTrigger) { preferences.isRecordFromAnswerEnabled }
    SettingsToggleRow(
        label = stringResource(R.string.settings_record_from_answer),
        checked = enabled,
        onCheckedChange = { actions.setRecordFromAnswer(it) },
        icon = Icons.Default.PhoneInTalk,
        desc = stringResource(R.string.settings_record_from_answer_description)
    )
}

@Composable
internal fun IgnoreAnonymousIncomingRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // This value also gates the cross-country incoming row below. Both rows read it under the same
    // trigger key, so they update together.
    val enabled = remember(updateTrigger) { preferences.isIgnoreAnonymousIncomingEnabled }
    SettingsToggleRow(
        label = stringResource(R.string.settings_ignore_anonymous_incoming),
        checked = enabled,
        onCheckedChange = { actions.setIgnoreAnonymousIncoming(it) }
    )
}

@Composable
internal fun IgnoreCrossCountryIncomingRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Read only to gate the row. When ignoring anonymous incoming calls is off, the cross-country
    // incoming toggle is disabled but keeps showing its stored checked value.
    val ignoreAnonymousIncoming = remember(updateTrigger) { preferences.isIgnoreAnonymousIncomingEnabled }
    val ignoreCrossCountryIncoming = remember(updateTrigger) { preferences.isIgnoreCrossCountryIncomingEnabled }
    SettingsToggleRow(
        label = stringResource(R.string.settings_ignore_cross_country_incoming),
        checked = ignoreCrossCountryIncoming,
        onCheckedChange = { actions.setIgnoreCrossCountryIncoming(it) },
        enabled = ignoreAnonymousIncoming
    )
}

@Composable
internal fun IgnoreCrossCountryOutgoingRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // The outgoing cross-country toggle has no dependency on the anonymous setting, so it is
    // always enabled.
    val enabled = remember(updateTrigger) { preferences.isIgnoreCrossCountryOutgoingEnabled }
    SettingsToggleRow(
        label = stringResource(R.string.settings_ignore_cross_country_outgoing),
        checked = enabled,
        onCheckedChange = { actions.setIgnoreCrossCountryOutgoing(it) }
    )
}

@Composable
internal fun IgnoreContactsIncomingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    onOpenContactsIncoming: () -> Unit
) {
    val mode = remember(updateTrigger) { preferences.getIgnoreContactsModeIncoming() }
    // Keyed on mode as well as updateTrigger. In ONLY_SELECTED mode the count is the size of the
    // record-only list; in every other mode it is the ignored list. Example: with 3 record-only
    // and 5 ignored contacts, ONLY_SELECTED shows 3 and any other mode shows 5.
    val count = remember(updateTrigger, mode) {
        if (mode == AppPreferences.IgnoreContactsMode.ONLY_SELECTED)
            preferences.getRecordOnlyContactsIncoming().size
        else
            preferences.getIgnoredContactsIncoming().size
    }
    // The last argument is passed by position and becomes the callback that opens the incoming
    // contact picker.
    IgnoreContactsOptions(
        label = stringResource(R.string.settings_ignore_contacts_incoming),
        selectedEnum = mode,
        selectedCount = count,
        onSelected = { actions.setIgnoreContactsModeIncoming(it) },
        onOpenContactsIncoming
    )
}

@Composable
internal fun IgnoreContactsOutgoingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    onOpenContactsOutgoing: () -> Unit
) {
    val mode = remember(updateTrigger) { preferences.getIgnoreContactsModeOutgoing() }
    // Same selection as the incoming row, but it uses the outgoing record-only and ignored lists.
    // The two directions never share counts.
    val count = remember(updateTrigger, mode) {
        if (mode == AppPreferences.IgnoreContactsMode.ONLY_SELECTED)
            preferences.getRecordOnlyContactsOutgoing().size
        else
            preferences.getIgnoredContactsOutgoing().size
    }
    IgnoreContactsOptions(
        label = stringResource(R.string.settings_ignore_contacts_outgoing),
        selectedEnum = mode,
        selectedCount = count,
        onSelected = { actions.setIgnoreContactsModeOutgoing(it) },
        onOpenContactsOutgoing
    )
}

@Composable
internal fun FileNameTemplateRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    val currentTemplate = remember(updateTrigger) { preferences.getFileNameTemplate() }
    // Plain remember, not keyed on updateTrigger. The dialog's open state therefore survives
    // trigger changes, but it resets when this row leaves composition.
    val expanded = remember { mutableStateOf(false) }
    NavigationRow(
        icon = Icons.Default.DriveFileRenameOutline,
        title = stringResource(R.string.settings_file_name_template),
        subtitle = if (CustomFileNameTemplate.isPreset(currentTemplate)) {
            stringResource(presetForTemplateOrFirst(currentTemplate).labelRes)
        } else {
            stringResource(R.string.settings_file_name_preset_custom)
        },
        desc = stringResource(R.string.settings_file_name_template_example, fileNameTemplateExample(currentTemplate)),
        isSubItem = true,
        onClick = { expanded.value = true }
    )
    // Confirm saves the new template and then closes the dialog. Dismiss closes it without saving.
    // The dialog always opens with the template cached for the current trigger.
    if (expanded.value) {
        FileNameFormatDialog(
            initialFormat = currentTemplate,
            onConfirm = { value ->
                actions.setFileNameTemplate(value)
                expanded.value = false
            },
            onDismiss = { expanded.value = false }
        )
    }
}

@Composable
internal fun SimLabelRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Unlike the other toggles, this reads the preference through a function call. The caching
    // rule is the same: the value refreshes only when updateTrigger changes.
    val enabled = remember(updateTrigger) { preferences.isShowSimLabelEnabled() }
    SettingsToggleRow(
        label = stringResource(R.string.settings_sim_label_label),
        checked = enabled,
        onCheckedChange = { actions.setShowSimLabelEnabled(it) },
        desc = stringResource(R.string.settings_sim_label_desc)
    )
}
