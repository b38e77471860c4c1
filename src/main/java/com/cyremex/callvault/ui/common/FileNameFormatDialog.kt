/*
 * Shows a dialog that lets the user pick a file-name template from the presets or type a custom
 * one, with a rendered example and a Save button that is blocked while the custom text has a
 * problem. Two pieces of remembered state drive it: selectedKey, which holds either a preset's
 * template string or CUSTOM_KEY, and customTemplate, which holds the editor text. currentTemplate
 * and customProblem are recomputed from these two on every recomposition. CustomTemplateEditor
 * writes back through onChange, either from typing or from appendTag when a placeholder row is
 * tapped. problemText turns each validation Problem into a message.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.utils.CustomFileNameTemplate
import com.cyremex.callvault.utils.FILE_NAME_TEMPLATE_PRESETS
import com.cyremex.callvault.utils.RecordingFileNameFormatter
import com.cyremex.callvault.utils.fileNameTemplateExample
import com.cyremex.callvault.utils.presetForTemplateOrFirst

/**
 * Dialog to choose how a recording's file is named — a dropdown of
 * preset formats (each with a live example) plus a Custom option that opens a
 * template editor built from the locked placeholder tags.
 *
 * [onConfirm] receives the chosen/custom *template string*.
 */
@Composable
fun FileNameFormatDialog(
    initialFormat: String,
    onConfirm: (template: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Comes from the initial argument, not from the current selection, so it keeps the same value
    // for the whole dialog. It seeds selectedKey and also decides whether choosing Custom copies
    // the outgoing preset.
    val initialIsPreset = CustomFileNameTemplate.isPreset(initialFormat)

    // Selected option key: a preset template or "custom". When the initial value is
    // a preset, seed it; otherwise start on "custom" with the template loaded.
    var selectedKey by remember {
        // Preset keys are the template strings themselves, so the dropdown finds the selected
        // option by comparing with preset.template.
        mutableStateOf(
            if (initialIsPreset) presetForTemplateOrFirst(initialFormat).template else CUSTOM_KEY
        )
    }
    // Starts as initialFormat even when that is a preset. In that case the copy in onSelect
    // overwrites it before the editor is shown.
    val customTemplate = remember { mutableStateOf(initialFormat) }
    val isCustom = selectedKey == CUSTOM_KEY
    // Only the custom text is trimmed, so " {date_compact} " is shown and saved as
    // "{date_compact}". problemOf receives the text before trimming.
    val currentTemplate = if (isCustom) customTemplate.value.trim() else selectedKey
    // Always null while a preset is selected, so presets always show the example and enable Save.
    val customProblem =
        if (isCustom) CustomFileNameTemplate.problemOf(customTemplate.value) else null

    // Each preset's description is a rendered example of its own template.
    val presetLabels = FILE_NAME_TEMPLATE_PRESETS.map { preset ->
        OptionItem(
            key = preset.template,
            label = stringResource(preset.labelRes),
            description = stringResource(
                R.string.settings_file_name_template_example,
                fileNameTemplateExample(preset.template),
            ),
        )
    }
    // Custom is added last, so options.first(), the fallback in the dropdown, is the first preset.
    val options = presetLabels + OptionItem(
        key = CUSTOM_KEY,
        label = stringResource(R.string.settings_file_name_preset_custom),
        description = stringResource(R.string.settings_file_name_custom_desc),
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        // Its own width: at the platform's dialog width the window was measured anew on every frame.
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        title = { Text(stringResource(R.string.settings_file_name_format)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // If selectedKey matches no option, the field displays the first option, but
                // selectedKey itself is not changed.
                M3DropdownField(
                    label = stringResource(R.string.settings_file_name_template_preset),
                    selected = options.firstOrNull { it.key == selectedKey } ?: options.first(),
                    options = options,
                    onSelect = { opt ->
                        // When the dialog opened on a preset, seed the custom box from
                        // the outgoing selection so a preset tweak becomes a custom template.
                        if (opt.key == CUSTOM_KEY && selectedKey != CUSTOM_KEY && initialIsPreset) {
                            // For example, if the dialog opens on preset A and the user picks
                            // preset B and then Custom, the editor gets B's template. If the
                            // dialog opened on a custom template, the copy is skipped, so
                            // switching away and back keeps the typed text.
                            customTemplate.value = selectedKey
                        }
                        selectedKey = opt.key
                    },
                )

                if (isCustom) {
                    CustomTemplateEditor(
                        text = customTemplate.value,
                        problem = customProblem,
                        onChange = { customTemplate.value = it },
                    )
                }

                // Hidden while the custom text has a problem, so fileNameTemplateExample only
                // receives presets or custom text that problemOf accepted.
                if (customProblem == null) {
                    Text(
                        text = stringResource(
                            R.string.settings_file_name_template_example,
                            fileNameTemplateExample(currentTemplate),
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                // Matches this exact string whether it was picked as a preset or typed as custom
                // text (after trimming).
                if (currentTemplate == "{contact_name}@{phone_number}_{date_compact}") {
                    HonorDialerHint()
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Calls onDismiss without calling onConfirm.
                Button(
                    onClick = onDismiss,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) { Text(stringResource(R.string.cancel)) }
                // Passes the template but does not call onDismiss itself, so closing the dialog
                // after Save is left to the caller.
                Button(
                    onClick = { onConfirm(currentTemplate) },
                    enabled = customProblem == null,
                ) { Text(stringResource(R.string.save_changes)) }
            }
        },
    )
}

/**
 * Editor for a custom template: a free-text field, a problem line when invalid,
 * and a tap-to-insert list of the locked placeholder tags.
 */
@Composable
private fun CustomTemplateEditor(
    text: String,
    problem: CustomFileNameTemplate.Problem?,
    onChange: (String) -> Unit,
) {
    // The message under the field is built from the current text, so an unknown-tag error can name
    // the offending tag.
    OutlinedTextField(
        value = text,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        isError = problem != null,
        supportingText = problem?.let { { Text(problemText(it, text)) } },
    )

    Text(
        text = stringResource(R.string.settings_file_name_custom_tap_tag),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
    // Adds one tappable row per placeholder entry, in declaration order. Each row shows the tag in
    // bold primary colour, then a dash and the localized description.
    RecordingFileNameFormatter.FileNamePlaceholder.entries.forEach { placeholder ->
        val annotated = buildAnnotatedString {
            pushStyle(
                SpanStyle(
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
            )
            append(placeholder.tag)
            pop()
            append(" — ")
            append(stringResource(placeholder.descriptionResId))
        }
        // A tap appends the tag through appendTag rather than inserting it at the cursor.
        Text(
            text = annotated,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = placeholder.tag) { onChange(appendTag(text, placeholder.tag)) }
                .padding(vertical = 6.dp),
        )
    }
}

/**
 * Append [tag] to [text], inserting a `_` separator when the current text is
 * non-empty and doesn't already end with a separator — so tapping tags
 * reassembles a sensible template.
 */
private fun appendTag(text: String, tag: String): String {
    // Whitespace at the end is removed before choosing a separator. For example, "{contact_name} "
    // plus "{date_compact}" gives "{contact_name}_{date_compact}", and "{contact_name}-" gives
    // "{contact_name}-{date_compact}".
    val trimmed = text.trimEnd()
    val sep = when {
        // Empty or whitespace-only text yields just the tag, with no leading separator.
        trimmed.isEmpty() -> ""
        trimmed.endsWith("_") || trimmed.endsWith("-") || trimmed.endsWith(" ") -> ""
        else -> "_"
    }
    return trimmed + sep + tag
}

/** Localized message for a custom-template [problem]. */
@Composable
private fun problemText(problem: CustomFileNameTemplate.Problem, text: String): String =
    when (problem) {
        CustomFileNameTemplate.Problem.EMPTY ->
            stringResource(R.string.settings_file_name_error_empty)
        CustomFileNameTemplate.Problem.NEEDS_DATE ->
            stringResource(R.string.settings_file_name_error_needs_date)
        CustomFileNameTemplate.Problem.BAD_CHARACTER ->
            stringResource(R.string.settings_file_name_error_bad_character)
        // This is the only case that reads text. When firstUnknownTag returns null, the message
        // shows "{ }" instead.
        CustomFileNameTemplate.Problem.UNKNOWN_TAG ->
            stringResource(
                R.string.settings_file_name_error_unknown_tag,
                CustomFileNameTemplate.firstUnknownTag(text) ?: "{ }",
            )
        // The number in this message is the literal 120 passed here.
        CustomFileNameTemplate.Problem.TOO_LONG ->
            stringResource(R.string.settings_file_name_error_too_long, 120)
    }

/**
 * Renders the dialog with an empty initial format and callbacks that do nothing.
 */
@Preview
@Composable
private fun SettingsScreenPreview() {
    CallVaultTheme(false) {
        FileNameFormatDialog(initialFormat = "", onConfirm = {}, onDismiss = {})
    }
}

/**
 * Shares one comparison space with preset template strings, so it must differ from every preset's
 * template.
 */
private const val CUSTOM_KEY = "custom"
