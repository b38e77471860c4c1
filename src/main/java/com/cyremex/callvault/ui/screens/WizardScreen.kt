/*
 * Runs the first-run setup as a paged flow: WizardScreen builds an ordered step list from the
 * storage target and the privileged mode, keeps the position in a saveable index, and shows a
 * header plus the matching step section inside a lazy list. Setting values are read straight from
 * the view model's preferences and re-read whenever its update trigger emits, while the edits
 * wired here go back through view-model setters. Two folder pickers check the chosen URIs before
 * storing them, and canAdvanceFrom gates the Next button on the storage step. Finishing calls the
 * view model before handing control to the caller.
 */
package com.cyremex.callvault.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.system.PersistentFolderPickerContract
import com.cyremex.callvault.system.storage.FolderOverlap
import com.cyremex.callvault.system.storage.SafHelper
import com.cyremex.callvault.system.takePersistableFolderPermission
import com.cyremex.callvault.ui.common.CvPrimaryButton
import com.cyremex.callvault.ui.common.CvScaffold
import com.cyremex.callvault.ui.common.CvSecondaryButton
import com.cyremex.callvault.ui.viewmodels.WizardViewModel

/**
 * First-run wizard. Shows the steps relevant to the chosen setup one at a time, with a segmented
 * progress bar and a header above every step's content. The storage step can only be left once a
 * recordings folder (and a drive folder when the drive is used) has been chosen.
 */
@Composable
fun WizardScreen(
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: WizardViewModel = viewModel()
) {
    // The context is used for the toasts, for taking folder permissions and for resolving folder
    // display names.
    val context = LocalContext.current
    // Recomposition trigger for preference-backed values that don't flow through Compose state.
    // The `remember` blocks below key on it so they re-read after a change.
    val refresh by viewModel.updateTrigger.collectAsState()
    // A null URI is ignored. Otherwise the checks run in order: cloud folders are refused first,
    // then a folder overlapping the stored drive folder. Only a folder that passes both gets its
    // persistable permission taken and is then saved, so a rejected pick leaves the stored
    // recordings folder unchanged.
    val recordingsFolderLauncher = rememberLauncherForActivityResult(PersistentFolderPickerContract()) { uri ->
        if (uri != null) if (SafHelper.isCloudFolder(uri)) {
            // Cloud provider folders are rejected as recordings folder.
            Toast.makeText(context, context.getString(R.string.folder_cloud_rejected), Toast.LENGTH_LONG).show()
        } else if (FolderOverlap.overlaps(uri, viewModel.preferences.driveFolderUri)) {
            // The recordings folder must not overlap the drive folder.
            Toast.makeText(context, context.getString(R.string.folder_drive_overlaps_recordings), Toast.LENGTH_LONG).show()
        } else { takePersistableFolderPermission(context, uri); viewModel.setRecordingFolderUri(uri) }
    }
    // Unlike the recordings picker, this one has no cloud-folder check, only the overlap check. It
    // uses the same argument order as the other picker, recordings folder first and drive folder
    // second. Null results are ignored, and a rejected folder leaves the stored drive folder
    // unchanged.
    val driveFolderLauncher = rememberLauncherForActivityResult(PersistentFolderPickerContract()) { uri ->
        if (uri != null && FolderOverlap.overlaps(viewModel.preferences.recordingFolderUri, uri)) {
            Toast.makeText(context, context.getString(R.string.folder_drive_overlaps_recordings), Toast.LENGTH_LONG).show()
        } else if (uri != null) {
            takePersistableFolderPermission(context, uri)
            viewModel.setDriveFolderUri(uri)
        }
    }
    val target = remember(refresh) { viewModel.preferences.storageTarget }
    // These display names double as the "folder chosen" flags for canAdvanceFrom: a null name
    // keeps Next disabled on the storage step.
    val recordingsFolderName = remember(refresh) {
        SafHelper.getFolderDisplayNameOrNull(context, viewModel.preferences.recordingFolderUri)
    }
    val driveFolderName = remember(refresh) {
        SafHelper.getFolderDisplayNameOrNull(context, viewModel.preferences.driveFolderUri)
    }
    val syncMode = remember(refresh) { viewModel.preferences.syncScheduleMode }
    val syncHour = remember(refresh) { viewModel.preferences.syncTimeHour }
    val syncMinute = remember(refresh) { viewModel.preferences.syncTimeMinute }
    val syncDayOfWeek = remember(refresh) { viewModel.preferences.syncDayOfWeek }
    val carrierRecordingEnabled = remember(refresh) { viewModel.preferences.isCarrierRecordingEnabled }
    val autoRecordIncoming = remember(refresh) { viewModel.preferences.isAutoRecordIncomingEnabled }
    val autoRecordOutgoing = remember(refresh) { viewModel.preferences.isAutoRecordOutgoingEnabled }
    // Collapses the after-call mode to a boolean that is true only for ASK, so every other mode
    // shows as off in the auto-record step.
    val afterCallAsk = remember(refresh) { viewModel.preferences.afterCallMode == AppPreferences.AfterCallMode.ASK }
    val recordingAudioCodec = remember(refresh) { viewModel.preferences.audioCodec }
    val recordingAudioQuality = remember(refresh) { viewModel.preferences.audioBitRate }
    val recordingFileTemplate = remember(refresh) { viewModel.preferences.fileNameTemplate }

    // Both DRIVE and BOTH turn on the drive path; any other target skips the schedule step and the
    // drive-folder requirement.
    val driveEnabled = target == StorageTarget.DRIVE || target == StorageTarget.BOTH
    // Keyed on nothing, so it is read once when the screen enters composition. A later change to
    // the privileged mode doesn't alter the step list while the wizard is shown.
    val usesEmbeddedAdb = remember { !viewModel.preferences.privilegedMode.needsShizuku }
    // Rebuilt only when driveEnabled flips. For example, choosing DRIVE on the storage step
    // inserts SCHEDULE at index 1 and shifts every later step by one.
    val steps = remember(driveEnabled) { wizardSteps(driveEnabled, usesEmbeddedAdb) }
    // Holds an index into steps, not a step. A saved index therefore maps to whichever step is at
    // that position in the current list.
    var stepIndex by rememberSaveable { mutableIntStateOf(0) }
    // Clamped because the list can shrink under a stored index: with 9 steps and stepIndex 8,
    // turning the drive off leaves 8 steps and safeIndex becomes 7. coerceIn never gets an empty
    // range here because STORAGE is always in the list, so lastIndex is at least 0.
    val safeIndex = stepIndex.coerceIn(0, steps.lastIndex)
    val step = steps[safeIndex]
    val isLastStep = safeIndex == steps.lastIndex
    // The drive requirement is passed as met when the drive isn't used, so a missing drive folder
    // only blocks Next for DRIVE or BOTH.
    val canAdvance = canAdvanceFrom(step, recordingsFolderName != null, !driveEnabled || driveFolderName != null)

    CvScaffold(
        title = stringResource(R.string.app_name),
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            WizardBottomBar(
                isFirstStep = safeIndex == 0,
                isLastStep = isLastStep,
                canAdvance = canAdvance,
                onBack = { if (safeIndex > 0) stepIndex = safeIndex - 1 },
                onNext = {
                    if (isLastStep) {
                        // On the last step, the view model's finish runs before onFinished. Back
                        // and Next both step from safeIndex rather than stepIndex, so a clamped
                        // index moves on from the step actually shown.
                        viewModel.finish()
                        onFinished()
                    } else {
                        stepIndex = safeIndex + 1
                    }
                }
            )
        }
    ) { innerPadding ->
        val contentPadding = PaddingValues(
            start = 20.dp,
            top = innerPadding.calculateTopPadding() + 4.dp,
            end = 20.dp,
            bottom = innerPadding.calculateBottomPadding() + 24.dp
        )
        // Holds exactly two items, the header and the current step's section, so changing steps
        // replaces the content of the second item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                // Header: step counter, progress, title, the step's one-liner and the optional
                // explanation behind the ⓘ popup.
                WizardHeader(
                    stepNumber = safeIndex + 1,
                    stepCount = steps.size,
                    title = stringResource(stepTitleRes(step)),
                    line = stringResource(stepLineRes(step)),
                    explanation = stepInfo(step)
                )
            }
            item {
                // The steps reuse settings sections; here their descriptions are shown in the
                // info layout.
                CompositionLocalProvider(LocalSettingsDescriptionsAsInfo provides true) {
                    // Each branch gets the current preference snapshots plus view-model callbacks.
                    // FileNameStep and ModelsStep also receive the refresh value itself.
                    when (step) {
                        // The folder callbacks read the stored URI at click time rather than using
                        // the snapshot, and pass it, possibly null, as the picker input.
                        WizardStep.STORAGE -> StorageStep(
                            target,
                            recordingsFolderName,
                            driveFolderName,
                            driveEnabled,
                            viewModel::setStorageTarget,
                            { recordingsFolderLauncher.launch(viewModel.preferences.recordingFolderUri) },
                            { driveFolderLauncher.launch(viewModel.preferences.driveFolderUri) }
                        )

                        WizardStep.SCHEDULE -> ScheduleStep(
                            syncMode,
                            syncHour,
                            syncMinute,
                            syncDayOfWeek,
                            viewModel::setSyncScheduleMode,
                            viewModel::setSyncTimeHour,
                            viewModel::setSyncTimeMinute,
                            viewModel::setSyncDayOfWeek
                        )

                        WizardStep.AUTO_RECORD -> AutoRecordStep(
                            carrierRecordingEnabled,
                            autoRecordIncoming,
                            autoRecordOutgoing,
                            viewModel::setCarrierRecording,
                            viewModel::setAutoRecordIncoming,
                            viewModel::setAutoRecordOutgoing,
                            afterCallAsk,
                            viewModel::setAfterCallAsk
                        )

                        // These three steps take no parameters, so no preference values are passed
                        // to them from here.
                        WizardStep.RELIABILITY -> ReliabilityStep()
                        WizardStep.EXPERIMENTAL -> ExperimentalStep()
                        WizardStep.UPDATES -> UpdatesStep()
                        WizardStep.AUDIO -> AudioStep(
                            recordingAudioCodec,
                            recordingAudioQuality,
                            viewModel::setAudioCodec,
                            viewModel::setAudioBitRate
                        )

                        WizardStep.FILE_NAME -> FileNameStep(
                            recordingFileTemplate,
                            refresh,
                            viewModel::setFileNameTemplate
                        )

                        WizardStep.TRANSCRIPTION -> ModelsStep(
                            refresh,
                            viewModel::downloadModel,
                            viewModel::cancelModelDownload,
                            viewModel::deleteModel,
                            viewModel::importModel,
                            viewModel::cancelModelImport
                        )
                    }
                }
            }
        }
    }
}

/** The steps relevant to the chosen setup, in order. */
internal fun wizardSteps(usesDrive: Boolean, usesEmbeddedAdb: Boolean): List<WizardStep> = buildList {
    // The order is fixed, and the two flags only insert optional steps. With usesDrive false and
    // usesEmbeddedAdb true the result is 8 steps: STORAGE, AUTO_RECORD, RELIABILITY, EXPERIMENTAL,
    // AUDIO, FILE_NAME, TRANSCRIPTION, UPDATES. With both flags true there are 9 steps, and with
    // both false there are 7. UPDATES is always last, so it carries the Finish button.
    add(WizardStep.STORAGE)
    if (usesDrive) add(WizardStep.SCHEDULE)
    add(WizardStep.AUTO_RECORD)
    if (usesEmbeddedAdb) add(WizardStep.RELIABILITY)
    add(WizardStep.EXPERIMENTAL)
    add(WizardStep.AUDIO)
    add(WizardStep.FILE_NAME)
    add(WizardStep.TRANSCRIPTION)
    add(WizardStep.UPDATES)
}

/** Whether the Next button is enabled on the given step. */
internal fun canAdvanceFrom(step: WizardStep, hasRecordingFolder: Boolean, hasDriveFolder: Boolean): Boolean =
    when (step) {
        // Only the storage step is gated, and both flags must hold. The caller already passes
        // hasDriveFolder as true when the drive is unused.
        WizardStep.STORAGE -> hasRecordingFolder && hasDriveFolder
        else -> true
    }

/**
 * The header above each step: eyebrow + step counter above a segmented progress bar, then the
 * step title with — when there is an explanation — the ⓘ button, and the step's one-liner below.
 */
@Composable
private fun WizardHeader(
    stepNumber: Int,
    stepCount: Int,
    title: String,
    line: String,
    explanation: String?
) {
    // stepNumber is 1-based, so the third of 8 steps gets 3 and 8. These values feed both the
    // counter text and the progress bar.
    Column {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.wizard_ui_eyebrow).uppercase(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = stringResource(R.string.wizard_step_of, stepNumber, stepCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Spacer(Modifier.height(10.dp))
        SegmentedProgress(current = stepNumber, total = stepCount)
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineLarge
            )
            // The info button appears only for a non-blank explanation. stepInfo always returns a
            // string, so the button is hidden only when that text is blank.
            if (!explanation.isNullOrBlank()) SettingsInfoButton(heading = title, body = explanation)
        }
        Spacer(Modifier.height(6.dp))
        // One-line description under the step title, always visible.
        Text(
            text = line,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * The info text for a step: the section subtitle, plus an extra note for the storage, schedule
 * and transcription steps.
 */
@Composable
private fun stepInfo(step: WizardStep): String {
    // The subtitle is always included. Storage, schedule and transcription add their own note
    // through joinExplanations, and every other step returns the subtitle alone.
    val subtitle = stringResource(stepSubtitleRes(step))
    return when (step) {
        WizardStep.STORAGE -> joinExplanations(subtitle, stringResource(R.string.wizard_storage_drive_note))
        WizardStep.SCHEDULE -> joinExplanations(subtitle, stringResource(R.string.wizard_schedule_immediate_note))
        WizardStep.TRANSCRIPTION -> joinExplanations(subtitle, stringResource(R.string.wizard_transcription_background_note))
        else -> subtitle
    }
}

/** Segmented progress bar: filled segments up to the current step. */
@Composable
private fun SegmentedProgress(current: Int, total: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Segments are numbered from 1, so step <= current fills the current segment as well. For
        // current 3 of total 8, segments 1 to 3 use the primary color and segments 4 to 8 use the
        // container color.
        for (step in 1..total) {
            // Each segment animates its own color, and the label includes the segment number so
            // the animations are told apart.
            val color by animateColorAsState(
                targetValue = if (step <= current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest,
                label = "wizardSegment$step"
            )
            // Equal weights give every segment the same width, sharing what remains after the 6 dp
            // gaps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(5.dp)
                    .clip(CircleShape)
                    .background(color)
            )
        }
    }
}

/**
 * Back appears only after the first step, and on the last step Next becomes Finish with a done
 * icon. canAdvance disables only the primary button, never Back.
 */
@Composable
private fun WizardBottomBar(
    isFirstStep: Boolean,
    isLastStep: Boolean,
    canAdvance: Boolean,
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    // The background is applied before navigationBarsPadding, so it fills behind the navigation
    // bar while the buttons sit above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without Back, the primary button is the only weighted child and takes the full row
        // width.
        if (!isFirstStep) {
            CvSecondaryButton(
                text = stringResource(R.string.wizard_back),
                onClick = onBack,
                modifier = Modifier.weight(1f)
            )
        }
        // The button's label, icon and click handler come from the caller. Its onNext decides
        // between advancing and finishing, so this bar never changes the step index itself.
        CvPrimaryButton(
            text = stringResource(if (isLastStep) R.string.wizard_finish else R.string.wizard_next),
            onClick = onNext,
            modifier = Modifier.weight(1f),
            enabled = canAdvance,
            trailingIcon = if (isLastStep) Icons.Filled.Done else Icons.AutoMirrored.Filled.ArrowForward
        )
    }
}

/**
 * These are exhaustive whens with no else branch. Adding a WizardStep value fails to compile until
 * it is mapped here, and the same holds for the subtitle and line mappers below.
 */
private fun stepTitleRes(step: WizardStep): Int = when (step) {
    WizardStep.STORAGE -> R.string.wizard_storage_title
    WizardStep.SCHEDULE -> R.string.wizard_schedule_title
    WizardStep.AUTO_RECORD -> R.string.wizard_auto_record_title
    WizardStep.RELIABILITY -> R.string.wizard_reliability_title
    WizardStep.EXPERIMENTAL -> R.string.wizard_experimental_title
    WizardStep.UPDATES -> R.string.wizard_updates_title
    WizardStep.AUDIO -> R.string.wizard_audio_title
    WizardStep.FILE_NAME -> R.string.wizard_filename_title
    WizardStep.TRANSCRIPTION -> R.string.wizard_transcription_title
}

/**
 * The resource chosen here becomes the base of the explanation that stepInfo builds for the ⓘ
 * button.
 */
private fun stepSubtitleRes(step: WizardStep): Int = when (step) {
    WizardStep.STORAGE -> R.string.wizard_storage_subtitle
    WizardStep.SCHEDULE -> R.string.wizard_schedule_subtitle
    WizardStep.AUTO_RECORD -> R.string.wizard_auto_record_subtitle
    WizardStep.RELIABILITY -> R.string.wizard_reliability_subtitle
    WizardStep.EXPERIMENTAL -> R.string.wizard_experimental_subtitle
    WizardStep.UPDATES -> R.string.wizard_updates_subtitle
    WizardStep.AUDIO -> R.string.wizard_audio_subtitle
    WizardStep.FILE_NAME -> R.string.wizard_filename_subtitle
    WizardStep.TRANSCRIPTION -> R.string.wizard_transcription_subtitle
}

/** The one-line description in the header, per step. */
private fun stepLineRes(step: WizardStep): Int = when (step) {
    // Unlike the subtitle, this text is always shown under the title, so every step needs a
    // non-empty line resource.
    WizardStep.STORAGE -> R.string.wizard_storage_line
    WizardStep.SCHEDULE -> R.string.wizard_schedule_line
    WizardStep.AUTO_RECORD -> R.string.wizard_auto_record_line
    WizardStep.RELIABILITY -> R.string.wizard_reliability_line
    WizardStep.EXPERIMENTAL -> R.string.wizard_experimental_line
    WizardStep.UPDATES -> R.string.wizard_updates_line
    WizardStep.AUDIO -> R.string.wizard_audio_line
    WizardStep.FILE_NAME -> R.string.wizard_filename_line
    WizardStep.TRANSCRIPTION -> R.string.wizard_transcription_line
}
