/*
 * Builds the recording settings UI: audio capture options, the contact filter mode and a per-app
 * list of VoIP recording switches. AudioSection reads its current values from AppPreferences and
 * sends every choice back through SettingsActions instead of writing preferences itself.
 * IgnoreContactsOptions keeps no state: it draws a radio group from the mode it is given and
 * reports clicks through callbacks. VoipAppPicker holds its own state: it reloads the installed
 * calling apps off the main thread each time the screen resumes, and writes the excluded package
 * set straight to preferences.
 */
package com.cyremex.callvault.ui.screens

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.voip.VoipAppPolicy
import com.cyremex.callvault.integrations.scrcpy.AUDIO_BIT_RATE_OPTIONS
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioSource
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OptionItem
import com.cyremex.callvault.ui.common.rememberResumeCount
import com.cyremex.callvault.ui.viewmodels.SettingsActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * These keys exist only inside this file, to map the boolean recordStereo preference to a dropdown
 * option and back; they are never stored.
 */
private const val CHANNELS_MONO = "mono"

private const val CHANNELS_STEREO = "stereo"

@Composable
fun AudioSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // These values are re-read only when updateTrigger changes, so a write made through actions
    // appears here only after the caller changes updateTrigger.
    val audioSource = remember(updateTrigger) { preferences.audioSource }
    val audioCodec = remember(updateTrigger) { preferences.audioCodec }
    val audioBitRate = remember(updateTrigger) { preferences.audioBitRate }
    val recordStereo = remember(updateTrigger) { preferences.recordStereo }

    SettingsSection(
        title = stringResource(R.string.settings_section_audio),
        expanded = expanded,
        onToggle = onToggle,
    ) {
        // Compared with each source's API bounds so that sources the device cannot use stay listed
        // but disabled.
        val sdk = Build.VERSION.SDK_INT
        val recommendedLabel = stringResource(R.string.general_recommended)

        // Debug-only sources are dropped, and each option is keyed by cliKey, which is the value
        // stored in preferences and matched below. VOICE_CALL gets the "recommended" suffix.
        val sourceOptions =
            ScrcpyAudioSource.entries
                .filter { !it.isDebugOnly }
                .map { source ->
                    val title = stringResource(source.titleResId)
                    // A source is enabled when minApi <= sdk and, if maxApi is set, sdk <= maxApi;
                    // a null maxApi means no upper bound. For example, minApi 29 with a null
                    // maxApi on SDK 34 is enabled.
                    OptionItem(
                        key = source.cliKey,
                        label = if (source == ScrcpyAudioSource.VOICE_CALL) "$title ($recommendedLabel)" else title,
                        description = stringResource(source.descriptionResId),
                        enabled = sdk >= source.minApi && (source.maxApi?.let { sdk <= it } ?: true),
                    )
                }
        // If the stored key matches no listed option, for example a filtered debug-only source,
        // the first option is shown. first() throws if the list is empty, so at least one source
        // must remain after filtering.
        val selectedSource = sourceOptions.firstOrNull { it.key == audioSource } ?: sourceOptions.first()

        // The info popup and the hint under the dropdown both use the selected source's
        // description, so they change as the selection changes.
        WithInfo(
            label = stringResource(R.string.settings_audio_source),
            infoText = selectedSource.description,
        ) {
            DropdownRow {
                M3DropdownField(
                    label = stringResource(R.string.settings_audio_source),
                    selected = selectedSource,
                    options = sourceOptions,
                    onSelect = { actions.setAudioSource(it.key) },
                )
                selectedSource.description?.let { HintExplanation(it) }
            }
        }

        val codecOptions =
            ScrcpyAudioCodec.entries.map { codec ->
                OptionItem(key = codec.cliKey, label = stringResource(codec.titleResId))
            }
        // Uses the same fallback as the source list: an unknown stored codec key shows the first
        // codec.
        val selectedCodec = codecOptions.firstOrNull { it.key == audioCodec } ?: codecOptions.first()
        // The bitrate hint is shown for every codec except AAC, and never in previews.
        val showCodecHint = !LocalInspectionMode.current && audioCodec != ScrcpyAudioCodec.AAC.cliKey
        val codecHint = stringResource(R.string.settings_audio_bitrate_recommendation)
        val codecLabel = stringResource(R.string.settings_audio_codec)
        // A null value here hides both the info popup and the inline hint, so one flag controls
        // both.
        val previewAudioHint = if (showCodecHint) codecHint else null
        WithInfo(label = codecLabel, infoText = previewAudioHint) {
            DropdownRow {
                M3DropdownField(
                    label = codecLabel,
                    selected = selectedCodec,
                    options = codecOptions,
                    onSelect = { actions.setAudioCodec(it.key) },
                )
                previewAudioHint?.let { hint -> HintExplanation(hint) }
            }
        }

        // Titles use integer division to show kbps, so 24000 becomes 24 and 128000 becomes 128.
        // The key is the decimal string, which is parsed back with toInt when the user picks an
        // option.
        val bitRateOptions =
            AUDIO_BIT_RATE_OPTIONS.map { bitRate ->
                val title = stringResource(R.string.audio_bitrate_kbps, bitRate / 1000)
                OptionItem(
                    key = bitRate.toString(),
                    label = if (bitRate == 24000) "$title ($recommendedLabel)" else title,
                )
            }
        // Matches on the string form because option keys are strings; a stored rate that is not in
        // AUDIO_BIT_RATE_OPTIONS shows the first option.
        val selectedBitRate =
            bitRateOptions.firstOrNull { it.key == audioBitRate.toString() } ?: bitRateOptions.first()

        val channelsOptions =
            listOf(
                OptionItem(CHANNELS_MONO, "${stringResource(R.string.audio_channels_mono)} ($recommendedLabel)"),
                OptionItem(CHANNELS_STEREO, stringResource(R.string.audio_channels_stereo)),
            )
        val selectedChannelsKey = if (recordStereo) CHANNELS_STEREO else CHANNELS_MONO
        // first never fails here because selectedChannelsKey is always one of the two keys listed
        // above.
        val selectedChannelsOption = channelsOptions.first { it.key == selectedChannelsKey }
        WithInfo(
            label = stringResource(R.string.settings_audio_channels),
            infoText = stringResource(R.string.settings_audio_channels_info),
        ) {
            DropdownRow {
                M3DropdownField(
                    label = stringResource(R.string.settings_audio_channels),
                    selected = selectedChannelsOption,
                    options = channelsOptions,
                    onSelect = { actions.setRecordStereoEnabled(it.key == CHANNELS_STEREO) },
                )
            }
        }

        // The bitrate dropdown has no info wrapper and is drawn after channels, even though its
        // options are built earlier.
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.settings_audio_bitrate),
                selected = selectedBitRate,
                options = bitRateOptions,
                onSelect = { actions.setAudioBitRate(it.key.toInt()) },
            )
        }
    }
}

@Composable
fun IgnoreContactsOptions(
    label: String,
    selectedEnum: AppPreferences.IgnoreContactsMode,
    selectedCount: Int,
    onSelected: (AppPreferences.IgnoreContactsMode) -> Unit,
    onSelectContacts: () -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.secondary,
        )
        Spacer(Modifier.height(8.dp))

        // selectableGroup together with selectable rows gives accessibility services one radio
        // group, with each full row as a single radio item.
        Column(Modifier.selectableGroup()) {
            // Rows follow the declaration order of IgnoreContactsMode.entries, so reordering the
            // enum reorders the radio buttons.
            AppPreferences.IgnoreContactsMode.entries.forEach { mode ->
                val isSelected = (selectedEnum == mode)
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = isSelected,
                                onClick = { onSelected(mode) },
                                role = Role.RadioButton,
                            ).padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the row's selectable handles the tap; the button only
                    // shows the state and adds no second click target.
                    RadioButton(
                        selected = isSelected,
                        onClick = null,
                        modifier = Modifier.minimumInteractiveComponentSize(),
                    )
                    Text(
                        text =
                            when (mode) {
                                // The when must cover every mode, so a new IgnoreContactsMode
                                // entry will not compile until it gets a label here.
                                AppPreferences.IgnoreContactsMode.NONE -> stringResource(R.string.settings_ignore_contacts_none)
                                AppPreferences.IgnoreContactsMode.ALL -> stringResource(R.string.settings_ignore_contacts_all)
                                AppPreferences.IgnoreContactsMode.SELECTED -> stringResource(R.string.settings_ignore_contacts_selected)
                                AppPreferences.IgnoreContactsMode.ONLY_SELECTED -> stringResource(R.string.settings_record_only_selected_contacts)
                            },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // The extra hint appears only for ONLY_SELECTED.
        if (selectedEnum == AppPreferences.IgnoreContactsMode.ONLY_SELECTED) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.settings_record_only_selected_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Both contact-list modes need a chosen list, so both show the picker button;
        // selectedCount is formatted into its label.
        if (selectedEnum == AppPreferences.IgnoreContactsMode.SELECTED ||
            selectedEnum == AppPreferences.IgnoreContactsMode.ONLY_SELECTED
        ) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = onSelectContacts,
                modifier =
                    Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
            ) {
                Text(stringResource(R.string.settings_select_contacts, selectedCount))
            }
        }
    }
}

@Composable
fun VoipAppPicker(prefs: AppPreferences) {
    val context = LocalContext.current
    // Null means the scan has not finished yet; the toggle stays disabled and the summary shows
    // the loading text until it finishes.
    val apps = remember { mutableStateOf<List<CallingApp>?>(null) }
    // Read from preferences once, when this composable first enters composition; after that only
    // the switches below change it, and each change is also written back.
    val excluded = remember { mutableStateOf(prefs.voipExcludedPackages) }
    // Only shows or hides the per-app list. It is not saved and starts off each time the
    // composable enters composition.
    val isEnabled = remember { mutableStateOf(false) }
    val resumeTick = rememberResumeCount()

    // Rescan the installed calling apps every time the screen resumes.
    LaunchedEffect(resumeTick) {
        // Scanning installed apps runs on Dispatchers.IO, and the assignment to state then happens
        // back in the effect's own context.
        apps.value = withContext(Dispatchers.IO) { VoipAppList.installedCallingApps(context) }
    }

    val appList = apps.value
    // Counts every excluded package, including any that no longer appear in the scanned list.
    val count = excluded.value.size
    val summary =
        when {
            appList == null -> stringResource(R.string.settings_voip_apps_loading)
            count == 0 -> stringResource(R.string.settings_voip_apps_all)
            else -> pluralStringResource(R.plurals.settings_voip_apps_some, count, count)
        }

    SettingsToggleRow(
        title = stringResource(R.string.settings_voip_apps_label),
        checked = isEnabled.value,
        onCheckedChange = { isEnabled.value = it },
        summary = summary,
        enabled = appList != null,
        showInfo = true,
        infoText = stringResource(R.string.settings_voip_apps_hint),
    )

    // The list needs both the toggle on and a finished scan, so a rescan cannot expand an empty
    // list.
    AnimatedVisibility(
        visible = isEnabled.value && appList != null,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        NestedGroup {
            SettingsExplanation(stringResource(R.string.settings_voip_apps_hint))
            appList?.forEach { app ->
                val isEnabledApp = app.packageName !in excluded.value
                // The new set comes from VoipAppPolicy.withRecording and is stored in state first,
                // so the switch redraws, and then saved to preferences.
                SettingsToggleRow(
                    title = app.label,
                    checked = isEnabledApp,
                    onCheckedChange = { enabled ->
                        val newPkgs = VoipAppPolicy.withRecording(excluded.value, app.packageName, enabled)
                        excluded.value = newPkgs
                        prefs.voipExcludedPackages = newPkgs
                    },
                )
            }
        }
    }
}
