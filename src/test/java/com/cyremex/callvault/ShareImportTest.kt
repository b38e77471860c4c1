package com.cyremex.callvault

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.recordings.ImportedRecording
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.ui.screens.closeTranscriptDatabase
import com.cyremex.callvault.ui.screens.settle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Audio shared into the app from another app is imported into the recording folder. */
@RunWith(RobolectricTestRunner::class)
class ShareImportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val fx = LibraryFixture()

    @After
    fun tearDown() {
        fx.close()
        closeTranscriptDatabase()
    }

    @Test
    fun sharedAudioIsKeptInTheFolder() {
        val shared = File(app.cacheDir, "voice memo.ogg")
        javaClass.getResourceAsStream("/audio/part1.ogg")!!.use { shared.outputStream().use(it::copyTo) }
        val intent = Intent(Intent.ACTION_SEND).setClass(app, ShareImportActivity::class.java)
            .setType("audio/ogg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        val activity = Robolectric.buildActivity(ShareImportActivity::class.java, intent).setup()

        compose.onNodeWithText("voice memo.ogg").assertExists()
        compose.onNodeWithText(app.getString(R.string.import_choice_keep)).performClick()
        compose.settle { compose.onAllNodesWithText(app.getString(R.string.share_import_kept_title)).fetchSemanticsNodes().isNotEmpty() }

        val kept = fx.folder.list()!!.single()
        assertEquals("voice_memo", ImportedRecording.labelOf(kept))
        assertEquals(true, runBlocking { RecordingCatalog.contains(app, kept) })
        compose.onNodeWithText(app.getString(R.string.share_import_close)).performClick()
        assertEquals(true, activity.get().isFinishing)
    }
}
