package com.cyremex.callvault.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.TranscriptionMode
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.transcription.model.TranscriptionModel
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.TranscriptionLabels

/**
 * Setup wizard step for offline transcription. The transcription fields (mode, language,
 * model) and the model rows are shared with Settings, so a choice here writes the same
 * preference. The wizard adds the language hint, the list of model sizes and a summary
 * card of the models.
 */
@Composable
internal fun ModelsStep(
    updateTrigger: Int,
    onDownloadModel: (DownloadableModel, DownloadNetwork) -> Unit,
    onCancelModelDownload: (DownloadableModel) -> Unit,
    onDeleteModel: (DownloadableModel) -> Unit,
    onImportModel: (DownloadableModel, Uri) -> Unit,
    onCancelModelImport: (DownloadableModel) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the preferences wrapper is not rebuilt on every recomposition.
    val prefs = remember { AppPreferences(context) }
    // Read from preferences once, when the step is first composed. Later changes go through the
    // callbacks, which update this state and the preference together.
    var mode by remember { mutableStateOf(prefs.transcriptionMode) }

    // Held here so the model field below can filter by the chosen language.
    var selectedLanguage by remember { mutableStateOf(prefs.transcriptionLanguage) }
    // Held here so the model list and the model rows track the chosen engine.
    var selectedModelId by remember { mutableStateOf(prefs.transcriptionModelId) }
    // An unknown or stale stored id falls back to the default engine, so the model rows below
    // always have an engine to show.
    val engine = TranscriptionModel.fromId(selectedModelId) ?: TranscriptionModel.DEFAULT

    // Recomputed from the chosen language and engine.
    val offered =
        rememberOfferedTranscriptionModels(selectedLanguage, selectedModelId)

    // Each offered model's title and size in MB, for the note under the model field.
    val modelSizes =
        offered.map { engineOption ->
            stringResource(
                R.string.wizard_transcription_model_size,
                stringResource(TranscriptionLabels.titleOf(engineOption)),
                engineOption.sizeBytes / BYTES_PER_MB,
            )
        }
    // Sizes are decimal megabytes and truncated, so 1_550_900_000 bytes shows as 1550. An empty
    // offered list gives an empty string.
    val modelSizesList = modelSizes.joinToString(stringResource(R.string.list_separator))
    // The language note shows only when the stored language equals the default. A null language
    // never counts as the default.
    val defaultLanguageSelected =
        selectedLanguage != null && selectedLanguage == AppPreferences.DefaultsValue.TRANSCRIPTION_LANGUAGE

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            WithInfo(
                stringResource(R.string.transcription_mode_label),
                stringResource(transcriptionModeNoteRes(mode)),
            ) {
                // The local state is set first so the field redraws at once. The preference is
                // written before the scheduler runs, since apply receives only the context and not
                // the new mode.
                val onModeChange =
                    remember(prefs, context) {
                        { newMode: TranscriptionMode ->
                            mode = newMode
                            prefs.transcriptionMode = newMode
                            // Reconcile the scheduled transcription work with the new mode.
                            TranscriptionScheduler.apply(context)
                        }
                    }
                TranscriptionModeField(mode, onModeChange)
            }

            WithInfo(
                stringResource(R.string.transcription_language_label),
                if (defaultLanguageSelected) {
                    stringResource(R.string.wizard_transcription_language_note)
                } else {
                    // A null note shows the field without extra text.
                    null
                },
            ) {
                val onLanguageChange =
                    remember(prefs) {
                        { newLanguage: String? ->
                            selectedLanguage = newLanguage
                            prefs.transcriptionLanguage = newLanguage
                        }
                    }
                TranscriptionLanguageField(selectedLanguage, onLanguageChange)
            }

            // The same field Settings shows, limited to the models offered for the
            // chosen language and engine.
            WithInfo(
                stringResource(R.string.transcription_model_label),
                stringResource(R.string.wizard_transcription_model_sizes_note, modelSizesList),
            ) {
                // The lambda is remembered so the field gets the same callback on each
                // recomposition. Writing the id also changes the engine and offered list above.
                val onModelChange =
                    remember(prefs) {
                        { newModelId: String ->
                            selectedModelId = newModelId
                            prefs.transcriptionModelId = newModelId
                        }
                    }
                TranscriptionModelField(selectedModelId, offered, onModelChange)
            }

            SettingsSubHeader(stringResource(R.string.settings_section_transcription))

            TranscriptionModelRows(
                model = engine,
                updateTrigger = updateTrigger,
                onDownload = onDownloadModel,
                onCancel = onCancelModelDownload,
                onDelete = onDeleteModel,
                onImport = onImportModel,
                onCancelImport = onCancelModelImport,
            )
        }

        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            val summaryHeading = stringResource(R.string.wizard_transcription_summary_heading)
            WithInfo(summaryHeading, stringResource(R.string.wizard_transcription_summary_body)) {
                // The heading string serves as both the info title and the visible subheader.
                SettingsSubHeader(summaryHeading)
            }

            // Unlike the rows above, these take no engine argument.
            SummaryRows(
                updateTrigger = updateTrigger,
                onDownload = onDownloadModel,
                onCancel = onCancelModelDownload,
                onDelete = onDeleteModel,
                onImport = onImportModel,
                onCancelImport = onCancelModelImport,
            )
        }
    }
}
