/*
 * Checks AudioImport end to end: a shared audio file is copied into the folder that LibraryFixture
 * points the app at, renamed with a time stamp and an import marker, and entered in
 * RecordingCatalog, while a plain text file is refused. It also checks how ImportableAudio picks a
 * stored extension and MIME type, from the file name when there is an extension and from the given
 * type when there is none. Each test builds a fresh fixture, and tearDown closes it.
 */
package com.cyremex.callvault.data.recordings

import android.net.Uri
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioImportTest {
    private val fx = LibraryFixture()
    private val ctx = fx.context

    @After
    fun tearDown() = fx.close()

    @Test
    fun aSharedAudioFileIsCopiedIntoTheFolderAndCatalogued() = runBlocking {
        // The default zone is fixed to UTC so that the stamp built from now (2025-01-01 12:00 UTC)
        // reads 20250101_120000.000+0000 in the expected name.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val shared = File(ctx.cacheDir, "Meeting notes.ogg")
        javaClass.getResourceAsStream("/audio/part1.ogg")!!.use { shared.outputStream().use(it::copyTo) }

        val outcome = AudioImport.import(ctx, Uri.fromFile(shared), transcriptOnly = false, now = 1_735_732_800_000L)

        val name = (outcome as AudioImport.Outcome.Imported).displayName
        // The space in the shared name comes back as an underscore, placed after the stamp and the
        // import marker.
        assertEquals("20250101_120000.000+0000_import_Meeting_notes.ogg", name)
        // Equal lengths show that the whole file was copied, not a part of it.
        assertTrue(File(fx.folder, name).length() == shared.length())
        assertEquals("Meeting_notes", ImportedRecording.labelOf(name))
        assertEquals(true, RecordingCatalog.contains(ctx, name))

        // A .txt file holding plain text fails with NOT_AUDIO, and setting transcriptOnly does not
        // change that outcome.
        val text = File(ctx.cacheDir, "notes.txt").apply { writeText("not audio") }
        assertEquals(
            AudioImport.Outcome.Failed(AudioImport.Failure.NOT_AUDIO),
            AudioImport.import(ctx, Uri.fromFile(text), transcriptOnly = true),
        )
    }

    @Test
    fun m4aAndMp3AreAcceptedByNameAndByType() {
        // With no type given, the .m4a extension alone decides; on the next line the name has no
        // extension, so audio/mpeg decides and the file is stored as mp3.
        assertEquals(ImportableAudio.StoredAs("m4a", "audio/mp4"), ImportableAudio.storedAs("call.m4a", null))
        assertEquals(ImportableAudio.StoredAs("mp3", "audio/mpeg"), ImportableAudio.storedAs("voice", "audio/mpeg"))
        assertEquals(ImportableAudio.StoredAs("oga", "audio/ogg"), ImportableAudio.storedAs("memo.oga", null))
    }
}
