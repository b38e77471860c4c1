/*
 * Builds the transcription part of the settings screen, with one selectable row for each
 * TranscriptionService entry and inline setup for whichever cloud service is selected. Picking a
 * cloud service without recorded consent opens a consent dialog, and the service is set only after
 * the user confirms. The details block loads the stored API key off the main thread and writes
 * edits back after a short idle pause. A test button resolves an endpoint and runs
 * CloudTranscriptionClient().test, then maps its outcome to a TestState that drives the result
 * line. The mobile-data toggle and privacy footnote appear only while the active service is a
 * cloud one.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.transcription.cloud.CloudEndpoint
import com.cyremex.callvault.transcription.cloud.CloudKeyStore
import com.cyremex.callvault.transcription.cloud.CloudTranscriptionClient
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.ui.theme.LocalCvBrand
import com.cyremex.callvault.ui.viewmodels.SettingsActions
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Delay before a typed cloud API key is saved. */
private const val KEY_SAVE_DELAY_MS = 400L

/** The transcription-service controls: one radio row per [TranscriptionService]. */
@Composable
fun TranscriptionServiceRows(
        preferences: AppPreferences,
        updateTrigger: Int,
        actions: SettingsActions
) {
    // These values are read from preferences once and cached until updateTrigger changes, so a
    // write made through actions shows up here only when the caller bumps that counter.
    val transcriptionService = remember(updateTrigger) { preferences.transcriptionService }
    val mobileDataAllowed =
            remember(updateTrigger) { preferences.transcriptionCloudMobileData }
    // Holds the service whose consent dialog is open; null when no dialog is needed.
    val consentTarget = remember { mutableStateOf<TranscriptionService?>(null) }

    SettingsSubHeader(text = stringResource(R.string.transcription_where_title))
    // selectableGroup tells accessibility services that the rows below form one single-choice
    // radio group.
    Column(modifier = Modifier.selectableGroup()) {
        TranscriptionService.entries.forEach { service ->
            val selected = service == transcriptionService
            // The lambda is remembered on everything it captures, so each row keeps a stable
            // onSelect until its selection state, service, preferences or actions change.
            val onSelect = remember(selected, service, preferences, actions) {
                {
                    // First pick of a cloud service needs explicit informed consent; a repeat
                    // pick (consent already recorded) goes straight through. Re-selecting the
                    // current row is a no-op.
                    if (!selected) {
                        // Only the consent check decides whether the dialog opens. For example, a
                        // first pick of a cloud service stores it in consentTarget and leaves the
                        // current service as it is, while ON_DEVICE, or a cloud service already
                        // consented to, is set at once.
                        if (service.isCloud && !preferences.hasCloudConsent(service)) {
                            consentTarget.value = service
                        } else {
                            actions.setTranscriptionService(service)
                        }
                    }
                }
            }
            // Each row is drawn right before its own details, so the configuration block opens
            // directly under the selected cloud row.
            CloudServiceOption(service = service, selected = selected, onSelect = onSelect)
            // Selecting a cloud service reveals its configuration inline.
            if (selected && service.isCloud) {
                // Switching services disposes this block and composes a fresh one, and every
                // remember inside it is also keyed on service.
                CloudServiceDetails(service = service, preferences = preferences)
            }
        }
    }
    // Both the mobile-data toggle and the footnote follow the saved service, not a service that is
    // still waiting in the consent dialog.
    if (transcriptionService.isCloud) {
        SettingsToggleRow(
            title = stringResource(R.string.transcription_cloud_mobile_data),
            checked = mobileDataAllowed,
            onCheckedChange = { allowed -> actions.setTranscriptionCloudMobileData(allowed) },
            icon = Icons.Filled.SignalCellularAlt,
            description = stringResource(R.string.transcription_cloud_mobile_data_desc)
        )
        // The footnote gets the same label as the dialog, so a custom service is named by the
        // generic custom string.
        CloudPrivacyFootnote(serviceLabel(transcriptionService))
    }
    // The dialog exists only while consentTarget is non-null, and clearing it in either button
    // removes it on the next recomposition.
    consentTarget.value?.let { service ->
        val label = serviceLabel(service)
        // Consent is written before the service is switched. Because of that, once the switch
        // shows up through updateTrigger, a later re-pick of this service finds consent already
        // recorded and skips the dialog.
        val confirm = remember(service, preferences, actions) {
            {
                preferences.recordCloudConsent(service)
                actions.setTranscriptionService(service)
                consentTarget.value = null
            }
        }
        // Cancelling only clears the target, so the radio selection stays on the previous service.
        val dismiss = remember { { consentTarget.value = null } }
        CloudConsentDialog(serviceName = label, onConfirm = confirm, onDismiss = dismiss)
    }
}

/** The display name for a service: the catalog entry's name, or the generic custom line. */
@Composable
private fun serviceLabel(service: TranscriptionService): String =
        service.preset?.displayName ?: stringResource(R.string.transcription_where_custom_service)

/**
 * Draws one radio row: name and description on the left-aligned text column, plus a badge when
 * this is the recommended service. The entire row is the click target.
 */
@Composable
private fun CloudServiceOption(
        service: TranscriptionService,
        selected: Boolean,
        onSelect: () -> Unit
) {
    // Both when expressions list all four entries with no else branch, so a new
    // TranscriptionService entry fails to compile until it gets a name and a description here. For
    // catalog services the name comes from the preset, and it is empty when there is no preset.
    val name = when (service) {
        TranscriptionService.ON_DEVICE -> stringResource(R.string.transcription_where_on_device)
        TranscriptionService.CUSTOM -> stringResource(R.string.transcription_where_custom)
        TranscriptionService.GROQ,
        TranscriptionService.OPENROUTER -> service.preset?.displayName.orEmpty()
    }
    val description = when (service) {
        TranscriptionService.ON_DEVICE -> stringResource(R.string.transcription_where_on_device_desc)
        TranscriptionService.CUSTOM -> stringResource(R.string.transcription_where_custom_desc)
        TranscriptionService.GROQ -> stringResource(R.string.transcription_where_groq_desc)
        TranscriptionService.OPENROUTER ->
                stringResource(R.string.transcription_where_openrouter_desc)
    }
    // selectable with Role.RadioButton turns the whole row into one radio control for touch and
    // for accessibility.
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                            selected = selected,
                            onClick = onSelect,
                            role = Role.RadioButton
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null so the button does not take clicks of its own. The tap goes to the row's
        // selectable, and screen readers hear a single control.
        RadioButton(
                selected = selected,
                onClick = null,
                modifier = Modifier.minimumInteractiveComponentSize(),
                colors = RadioButtonDefaults.colors(
                        selectedColor = MaterialTheme.colorScheme.primary,
                        unselectedColor = MaterialTheme.colorScheme.onSurfaceVariant)
        )
        // weight(1f) lets the text column take all the width left after the radio button, so long
        // descriptions wrap instead of pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                        text = name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium
                )
                // The badge is chosen by equality with TranscriptionService.RECOMMENDED, so only
                // the row that matches it shows the chip.
                if (service == TranscriptionService.RECOMMENDED) RecommendedChip()
            }
            Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The small primary-tinted "RECOMMENDED" badge on the recommended service row. */
@Composable
private fun RecommendedChip() {
    // The badge text is built from the localized string and the theme primary colour. The text is
    // drawn in full primary, on a 14 percent alpha tint of the same colour.
    val label = stringResource(R.string.transcription_where_recommended)
    val primary = MaterialTheme.colorScheme.primary
    // Locale.ROOT keeps the uppercasing independent of the device language, so locale rules such
    // as Turkish dotted i do not change the badge.
    Text(
            text = label.uppercase(Locale.ROOT),
            modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(primary.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            color = primary,
            style = MaterialTheme.typography.labelSmall
    )
}

/**
 * The configuration for the selected cloud service: optional base-URL/model fields (custom
 * only), the API-key field, a "Test connection" button with a result line, and — for
 * catalog services — a "get a key" button that opens the provider's key page.
 */
@Composable
private fun CloudServiceDetails(
        service: TranscriptionService,
        preferences: AppPreferences
) {
    // The context is captured here because the key store and the coroutine below need it outside
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on service, so a new CloudKeyStore is built for each selected service and kept across
    // recompositions.
    val keyStore = remember(service) { CloudKeyStore(context) }

    // The typed-but-unsaved key; reset on a service switch so one provider's key is
    // never displayed (or saved over) another provider's slot.
    var apiKey by remember(service) { mutableStateOf<String?>(null) }
    // The last value persisted for the selected service — lets the save effect skip writes
    // that would change nothing.
    var persistedKey by remember(service) { mutableStateOf<String?>(null) }
    // The key is masked again every time the service changes.
    var keyVisible by remember(service) { mutableStateOf(false) }
    // For the custom service, base URL and model live in preferences; seeded from them and
    // written back as they change.
    var customBaseUrl by remember(service) {
        // The seed is read only when service changes, and each edit writes through to preferences
        // at once. The field and the stored value stay in step without a separate save step.
        mutableStateOf(preferences.transcriptionCustomBaseUrl)
    }
    var customModel by remember(service) {
        mutableStateOf(preferences.transcriptionCustomModel)
    }
    // null means no result line is shown. Any edit to the URL, model or key resets it to null,
    // because an old result may not match the new values.
    var testState by remember(service) { mutableStateOf<TestState?>(null) }

    // The resolved label feeds the key field's label for catalog services.
    val serviceName = serviceLabel(service)

    // Load the persisted key for the selected service off the main thread.
    LaunchedEffect(service) {
        // keyStore.get runs on Dispatchers.IO so reading the store never blocks the UI thread.
        val stored = withContext(Dispatchers.IO) { keyStore.get(service) }
        // persistedKey is set before apiKey. When the save effect restarts for the loaded value,
        // it finds the two equal and does not write the same key back.
        persistedKey = stored
        apiKey = stored
    }
    // Edits persist only after the field has been idle for KEY_SAVE_DELAY_MS.
    LaunchedEffect(service, apiKey) {
        // apiKey is null until the load finishes, and this return keeps the save effect from
        // writing anything before then.
        val current = apiKey ?: return@LaunchedEffect
        // Skips the write when the text matches what was last stored, for example right after
        // loading or after typing a character and deleting it again.
        if (current == persistedKey) return@LaunchedEffect
        // Each keystroke changes apiKey and restarts this effect, which cancels the pending delay.
        // Typing "a" then "b" 100 ms apart saves only "ab", 400 ms after the last keystroke.
        delay(KEY_SAVE_DELAY_MS)
        withContext(Dispatchers.IO) {
            // The key goes into the slot of the service this effect was launched for. Because the
            // effect is keyed on service, a switch cancels it before it can write into another
            // provider's slot.
            keyStore[service] = current
            persistedKey = current
        }
    }

    // The 56 dp start padding indents the details under the row text instead of under the radio
    // button.
    Column(
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 56.dp, top = 2.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Only the custom service has URL and model fields. Catalog services get their endpoint
        // from CloudEndpoint.resolve without these values.
        if (service == TranscriptionService.CUSTOM) {
            // Per-keystroke validation, but the error stays silent until something is typed —
            // an empty field is incomplete, not an error.
            val baseUrlInvalid = customBaseUrl.isNotBlank() &&
                    CloudEndpoint.validCustomBaseUrl(customBaseUrl) == null
            // A URL counts as invalid when it is non-blank and validCustomBaseUrl returns null for
            // it. isError and the supporting text both follow that one flag.
            OutlinedTextField(
                    value = customBaseUrl,
                    onValueChange = { value ->
                        customBaseUrl = value
                        preferences.transcriptionCustomBaseUrl = value
                        testState = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.transcription_cloud_base_url_label)) },
                    placeholder = {
                        Text(stringResource(R.string.transcription_cloud_base_url_hint))
                    },
                    supportingText = if (baseUrlInvalid) {
                        {
                            Text(stringResource(R.string.transcription_cloud_base_url_invalid))
                        }
                    } else {
                        // A null supportingText removes the helper line completely, so a valid or
                        // empty URL takes no extra vertical space.
                        null
                    },
                    isError = baseUrlInvalid,
                    keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            autoCorrectEnabled = false),
                    singleLine = true,
                    colors = fieldColors()
            )
            // The model field has no validation of its own. A missing or bad model shows up only
            // through resolve when the test is run.
            OutlinedTextField(
                    value = customModel,
                    onValueChange = { value ->
                        customModel = value
                        preferences.transcriptionCustomModel = value
                        testState = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.transcription_cloud_model_label)) },
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    singleLine = true,
                    colors = fieldColors()
            )
        }
        // orEmpty shows an empty field while the stored key is still loading. Edits only update
        // state here, and the debounced effect above persists them.
        OutlinedTextField(
                value = apiKey.orEmpty(),
                onValueChange = { value ->
                    apiKey = value
                    testState = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                            if (service.preset == null) {
                                // A service without a preset gets the generic key label. Catalog
                                // services get a label that names the provider.
                                stringResource(R.string.transcription_cloud_key_label_custom)
                            } else {
                                stringResource(R.string.transcription_cloud_key_label, serviceName)
                            }
                    )
                },
                visualTransformation = if (keyVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    IconButton(onClick = { keyVisible = !keyVisible }) {
                        Icon(
                                imageVector = if (keyVisible) {
                                    Icons.Filled.VisibilityOff
                                } else {
                                    Icons.Filled.Visibility
                                },
                                contentDescription = stringResource(
                                        if (keyVisible) {
                                            R.string.transcription_cloud_key_hide
                                        } else {
                                            R.string.transcription_cloud_key_show
                                        }
                                ),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        autoCorrectEnabled = false),
                singleLine = true,
                colors = fieldColors()
        )
        // The test result sits on the same row as the button and fills the width left after it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled while a test is RUNNING, so one press cannot start a second
            // request before the first returns.
            Button(
                    colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary),
                    enabled = testState != TestState.RUNNING,
                    onClick = {
                        val key = apiKey.orEmpty()
                        val endpoint = CloudEndpoint.resolve(
                                service, customBaseUrl, customModel)
                        testState = when {
                            // Endpoint completeness is checked before the key. A custom service
                            // with a blank URL and a blank key therefore reports INCOMPLETE, not
                            // NO_KEY.
                            endpoint == null -> TestState.INCOMPLETE
                            key.isBlank() -> TestState.NO_KEY
                            else -> TestState.RUNNING
                        }
                        if (testState == TestState.RUNNING && endpoint != null) {
                            // The test coroutine runs in the composition's scope, so it is
                            // cancelled if this block leaves composition before the request
                            // returns.
                            scope.launch {
                                val outcome = withContext(Dispatchers.IO) {
                                    // The key is written to the store before testing. A key that
                                    // is tested right after typing is stored even if the 400 ms
                                    // debounce has not fired yet.
                                    keyStore[service] = key
                                    CloudTranscriptionClient().test(endpoint, key)
                                }
                                // testState is set back on the calling coroutine after withContext
                                // returns, which ends RUNNING and re-enables the button.
                                testState = outcome.toTestState()
                            }
                        }
                    }
            ) {
                Text(
                        stringResource(
                                if (testState == TestState.RUNNING) {
                                    R.string.transcription_cloud_testing
                                } else {
                                    R.string.transcription_cloud_test
                                }
                        )
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // While RUNNING, no result text is drawn, because the button label already says a test
            // is in progress.
            testState?.takeIf { it != TestState.RUNNING }?.let { state ->
                TestResultText(state = state, modifier = Modifier.weight(1f))
            }
        }
        // Only catalog services have a preset, so the custom service gets no get-a-key link.
        service.preset?.let { preset ->
            val uriHandler = LocalUriHandler.current
            // runCatching throws away any exception from openUri, so the tap quietly does nothing
            // when the page cannot be opened.
            TextButton(
                    onClick = { runCatching { uriHandler.openUri(preset.keyPageUrl) } },
                    colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.primary)
            ) {
                Text(
                        stringResource(
                                R.string.transcription_cloud_get_key, preset.displayName))
                Spacer(modifier = Modifier.width(6.dp))
                Icon(
                        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

/**
 * Maps each of the five client outcomes to the TestState of the same name. NO_KEY, INCOMPLETE and
 * RUNNING never come from here and are set only by the test button.
 */
internal fun CloudTranscriptionClient.TestOutcome.toTestState(): TestState =
        when (this) {
            CloudTranscriptionClient.TestOutcome.WORKS -> TestState.WORKS
            CloudTranscriptionClient.TestOutcome.BAD_KEY -> TestState.BAD_KEY
            CloudTranscriptionClient.TestOutcome.NO_TIMINGS -> TestState.NO_TIMINGS
            CloudTranscriptionClient.TestOutcome.UNREACHABLE -> TestState.UNREACHABLE
            CloudTranscriptionClient.TestOutcome.REFUSED -> TestState.REFUSED
        }

/**
 * Chooses the message and colour for a finished test. Only WORKS uses the brand success colour,
 * and every other state is shown as an error.
 */
@Composable
private fun TestResultText(state: TestState, modifier: Modifier) {
    val text = stringResource(
            when (state) {
                TestState.WORKS -> R.string.transcription_cloud_test_ok
                TestState.BAD_KEY -> R.string.transcription_cloud_test_bad_key
                TestState.NO_TIMINGS -> R.string.transcription_cloud_test_no_timings
                TestState.UNREACHABLE -> R.string.transcription_cloud_test_unreachable
                TestState.REFUSED -> R.string.transcription_cloud_test_refused
                TestState.NO_KEY -> R.string.transcription_cloud_test_no_key
                // RUNNING shares the incomplete message only so the when is exhaustive, since the
                // caller filters RUNNING out before calling this.
                TestState.INCOMPLETE, TestState.RUNNING ->
                    R.string.transcription_cloud_test_incomplete
            }
    )
    Text(
            text = text,
            modifier = modifier,
            color = if (state == TestState.WORKS) LocalCvBrand.current.success
            else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Shared by the URL, model and key fields so all three use the same primary-coloured cursor,
 * focused border and focused label.
 */
@Composable
private fun fieldColors(): TextFieldColors =
        OutlinedTextFieldDefaults.colors(
                cursorColor = MaterialTheme.colorScheme.primary,
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                focusedLabelColor = MaterialTheme.colorScheme.primary)

/**
 * A lock icon and a privacy note naming the active cloud service, shown below the mobile-data
 * toggle.
 */
@Composable
private fun CloudPrivacyFootnote(serviceName: String) {
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
    ) {
        // The 1 dp top padding nudges the icon down to line up with the first line of the note,
        // which the Alignment.Top row does not do by itself.
        Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier
                        .size(18.dp)
                        .padding(top = 1.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
                text = stringResource(R.string.transcription_cloud_privacy_note, serviceName),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Asks for consent before a cloud service is used, naming the service in the title, body and
 * confirm button.
 */
@Composable
private fun CloudConsentDialog(
        serviceName: String,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit
) {
    val primaryButtonColors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.primary)
    // onDismissRequest uses the cancel action, so tapping outside the dialog or pressing back
    // leaves the service unchanged, just like Cancel.
    AlertDialog(
            onDismissRequest = onDismiss,
            icon = {
                Icon(imageVector = Icons.Filled.Cloud, contentDescription = null)
            },
            title = {
                Text(
                        text = stringResource(R.string.transcription_cloud_consent_title, serviceName)
                )
            },
            text = {
                Text(
                        text = stringResource(R.string.transcription_cloud_consent_body, serviceName)
                )
            },
            confirmButton = {
                TextButton(onClick = onConfirm, colors = primaryButtonColors) {
                    Text(
                            text = stringResource(
                                    R.string.transcription_cloud_consent_confirm, serviceName)
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss, colors = primaryButtonColors) {
                    Text(text = stringResource(R.string.common_cancel))
                }
            }
    )
}
