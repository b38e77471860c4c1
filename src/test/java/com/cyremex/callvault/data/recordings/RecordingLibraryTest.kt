/*
 * Exercises the recording library on a LibraryFixture folder: files are catalogued, turned into
 * items, paired with call-log rows, deleted, rescanned after changes made outside the app, rebuilt
 * when an older catalog database is present, and listed with their durations. Three tests seed
 * RecordingCatalog through importIfEmpty with RecordingsRepository.importRecordings; the first and
 * the waveform-free checks then read it back through all and toItem. The tests on an older
 * database and on unreadable files go through listRecordings instead.
 */
package com.cyremex.callvault.data.recordings

import android.database.sqlite.SQLiteDatabase
import android.provider.CallLog
import com.cyremex.callvault.data.recordings.RecordingDirection.INCOMING
import com.cyremex.callvault.data.recordings.RecordingDirection.OUTGOING
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingLibraryTest {
    private val fx = LibraryFixture()
    private val ctx = fx.context

    @After
    fun tearDown() = fx.close()

    @Test
    fun folderFilesAreCataloguedWithTheirCallAndADeletedOneLeaves() = runBlocking {
        // 2025-01-01 12:00:00 UTC; the carrier name carries no direction, so the call log gives it.
        val noon = 1_735_732_800_000L
        fx.put("20250101_120000.000+0000_Alice.ogg")
        fx.put("20250101_130000.000+0000_out_+15550123.ogg", "part2.ogg")
        // A .json sidecar beside the audio; neither the item list nor the catalog count after the
        // delete includes it.
        fx.put("20250101_130000.000+0000_out_+15550123.json")
        // An incoming call of 65 seconds that starts 20 seconds after the noon file's stamp;
        // matchesFor pairs it with that start.
        fx.addCall(noon + 20_000, 65, CallLog.Calls.INCOMING_TYPE, "+15550199")

        RecordingCatalog.importIfEmpty(ctx) { RecordingsRepository.importRecordings(ctx) }
        val items = RecordingCatalog.all(ctx).mapNotNull(RecordingsRepository::toItem)
        assertEquals(listOf("20250101_130000.000+0000_out_+15550123.ogg", "20250101_120000.000+0000_Alice.ogg").sorted(),
            items.map { it.displayName }.sorted())
        val alice = items.single { it.contactName == "Alice" }
        assertEquals(noon, alice.startedAtMillis)
        // The out marker alone makes the numbered file OUTGOING, with no call-log row needed.
        assertEquals(OUTGOING, items.single { it.number == "+15550123" }.direction)

        val matches = CallDurationLookup.matchesFor(ctx, items.mapNotNull { it.startedAtMillis })
        assertEquals(CallDurationLookup.Match(65, isIncoming = true), matches[noon])
        // The 13:00 file (noon plus 3_600_000 ms) has no call near its start, so it has no entry.
        assertNull(matches[noon + 3_600_000])
        assertEquals(true, RecordingsRepository.isCarrierCallWithoutDirection(alice.displayName))

        // The delete removes both the file in the folder and its catalog row.
        RecordingsRepository.deleteRecording(ctx, alice)
        assertFalse(File(fx.folder, alice.displayName).exists())
        assertEquals(false, RecordingCatalog.contains(ctx, alice.displayName))
        // Only the outgoing audio file remains, which also shows that the .json was never
        // catalogued.
        assertEquals(1, RecordingCatalog.all(ctx).size)
    }

    @Test
    fun rescanAddsNewFilesAndForgetsOnesDeletedOutsideTheApp() = runBlocking {
        // Older than the rescan's settle window, so its absence counts.
        val old = fx.put("20250101_120000.000+0000_in_Alice.ogg").apply { setLastModified(1_735_732_800_000L) }
        RecordingCatalog.importIfEmpty(ctx) { RecordingsRepository.importRecordings(ctx) }
        // Deleted from the folder after the import, so only a rescan can notice it.
        old.delete()
        // A new file that the catalog has not yet seen.
        fx.put("20250102_090000.000+0000_in_Bob.ogg")

        // The rescan counts one addition for the new file and one forgotten entry for the deleted
        // one.
        assertEquals(DeviceFolderRescan.Result(added = 1, forgotten = 1), DeviceFolderRescan.run(ctx))
        assertEquals(listOf("20250102_090000.000+0000_in_Bob.ogg"), RecordingCatalog.all(ctx).map { it.displayName })
        assertEquals(INCOMING, RecordingsRepository.parseName("20250102_090000.000+0000_in_Bob.ogg").direction)
    }

    @Test
    fun aCatalogOfAnEarlierVersionIsMadeAnewFromTheFolder() = runBlocking {
        // Creates an empty recordings.db with its version set to 2 before the app opens it;
        // listing must still find the file in the folder.
        ctx.getDatabasePath("recordings.db").apply { parentFile!!.mkdirs() }
            .let { SQLiteDatabase.openOrCreateDatabase(it, null) }.use { it.version = 2 }
        fx.put("20250101_120000.000+0000_in_Alice.ogg")
        assertEquals(listOf("Alice"), RecordingsRepository.listRecordings(ctx).map { it.contactName })
    }

    @Test
    fun anUnreadableFileCostsOnlyItsOwnDuration() = runBlocking {
        fx.put("20250101_120000.000+0000_in_Alice.ogg")
        fx.put("20250101_130000.000+0000_in_Bob.ogg", "part2.ogg")
        // Only an Ogg capture pattern followed by 40 zero bytes, so no duration can be read from
        // it.
        File(fx.folder, "20250101_140000.000+0000_in_Carol.ogg").writeBytes("OggS".toByteArray() + ByteArray(40))
        val listed = RecordingsRepository.listRecordings(ctx).associate { it.contactName to it.durationSeconds }
        // Both readable files keep their 2-second durations; only the broken one gets null.
        assertEquals(mapOf("Alice" to 2L, "Bob" to 2L, "Carol" to null), listed)
    }
}
