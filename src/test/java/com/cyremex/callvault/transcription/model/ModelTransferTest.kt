/*
 * Drives TranscriptionModelDownloadRows in a compose test with an ActivityResultRegistry whose
 * launches answer at once with the Uri held in pick. The first pick is a text file, which must be
 * refused with the wrong-file message naming the model's file name. Next, a file of the model's
 * exact size is put in the models directory, the rows are recomposed through refresh, and the
 * backup action must copy it to the newly picked Uri. tearDown removes both directories so the
 * installed file does not reach other tests.
 */
package com.cyremex.callvault.transcription.model

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.screens.TranscriptionModelDownloadRows
import com.cyremex.callvault.ui.screens.settle
import com.cyremex.callvault.ui.viewmodels.SettingsViewModel
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Settings model rows import a picked file and back an installed model up to one. */
@RunWith(RobolectricTestRunner::class)
class ModelTransferTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val picked = File(app.cacheDir, "picked").apply { mkdirs() }

    @After
    fun tearDown() {
        picked.deleteRecursively()
        ModelRepository.modelsDir(app).deleteRecursively()
    }

    @Test
    fun aWrongFileIsRefusedAndAnInstalledModelIsBackedUp() {
        // SynchronousExecutor runs any work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val model = TranscriptionModel.SMALL_Q5_1
        // Makes SMALL_Q5_1 the selected model, whose file name the refusal message below is
        // expected to contain.
        AppPreferences(app).transcriptionModelId = model.id
        // The document picker answers with the file of the moment.
        var pick = Uri.fromFile(File(picked, "notes.txt").apply { writeText("not a model") })
        // pick is read at launch time, so reassigning it later changes the answer given to the
        // next launch.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, pick)
            }
        }
        // refresh is passed to the rows; a new value makes Compose recompose them.
        val refresh = mutableIntStateOf(0)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { TranscriptionModelDownloadRows(AppPreferences(app), refresh.intValue, SettingsViewModel(app)) }
        }
        // useUnmergedTree also finds text that is merged into a parent node such as a button.
        fun shown(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

        compose.onNodeWithText(app.getString(R.string.model_import)).performClick()
        compose.settle { shown(app.getString(R.string.model_import_failed_wrong_file, model.fileName)) }

        // An installed model (only its size is read before the copy) is backed up to a new file.
        RandomAccessFile(ModelRepository.fileFor(ModelRepository.modelsDir(app), model), "rw").use { it.setLength(model.sizeBytes) }
        val backup = File(picked, model.fileName)
        pick = Uri.fromFile(backup)
        // The change goes through a mutable snapshot so Compose sees it and recomposes the rows.
        Snapshot.withMutableSnapshot { refresh.intValue++ }
        compose.settle { shown(app.getString(R.string.model_backup)) }
        compose.onNodeWithText(app.getString(R.string.model_backup), useUnmergedTree = true).performClick()
        // Allows 30 s for the copy of the full-size file.
        compose.settle(30_000) { shown(app.getString(R.string.model_backup_done)) }
        assertEquals(model.sizeBytes, backup.length())
    }
}
