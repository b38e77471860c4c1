/*
 * Tests MergeService on a LibraryFixture folder: two Ogg Opus calls merged into one file and split
 * apart again, an Ogg file and a WAV file refused as a pair, and two WAV files with an odd-sized
 * chunk merged. Each test first imports the folder into RecordingCatalog. It then checks the
 * folder listing, the catalog and the file contents. assertPagesValid walks the Ogg pages by their
 * header bytes and checks each page's checksum and its begin-of-stream and end-of-stream flags.
 */
package com.cyremex.callvault.data.merge

import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.clips.OggEndOfStream
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MergeServiceTest {
    /**
     * The fixture owns the folder and the context; tearDown closes it after each test.
     */
    private val fx = LibraryFixture()
    private val ctx = fx.context

    @After
    fun tearDown() = fx.close()

    @Test
    fun twoCallsMergeIntoOnePlayableFileAndComeApartAgain() = runBlocking {
        val first = "20250101_120000.000+0000_in_Alice.ogg"
        val second = "20250101_120500.000+0000_in_Alice.ogg"
        // The originals are read before merging, because the merge leaves only the merged file in
        // the folder.
        val originals = listOf(fx.put(first, "part1.ogg"), fx.put(second, "part2.ogg")).map { OggOpus.read(it) }
        AppPreferences(ctx).isKeepOriginalsAfterMerge = false
        // Fills the catalog from the folder; the merge needs both recordings listed there.
        RecordingCatalog.importIfEmpty(ctx) { RecordingsRepository.importRecordings(ctx) }

        val phases = mutableListOf<MergePhase>()
        // Any outcome other than Merged fails the test and shows that outcome's text.
        val merged = MergeService.merge(ctx, first, listOf(second), {}, { phases += it }).let { it as? MergeService.Outcome.Merged ?: error(it.toString()) }
        // The merged name is the first call's name with its milliseconds changed from .000 to
        // .001.
        assertEquals("20250101_120000.001+0000_in_Alice.ogg", merged.mergedName)
        assertEquals(listOf(MergePhase.MERGING, MergePhase.DELETING_TEMP, MergePhase.COMPLETED), phases)
        assertEquals(listOf(merged.mergedName), fx.folder.list()!!.toList())
        assertEquals(listOf(merged.mergedName), RecordingCatalog.all(ctx).map { it.displayName })

        // Playable: one Opus stream, every page's checksum right, begun and ended, every packet kept,
        // and it plays for as long as both calls together.
        val file = File(fx.folder, merged.mergedName)
        assertPagesValid(file.readBytes())
        val joined = OggOpus.read(file)
        assertEquals(originals.sumOf { it.packets.size }, joined.packets.size)
        // The playable length is finalGranule minus preSkip.
        val playable = { s: OggOpus.Stream -> s.finalGranule - s.preSkip }
        // Example: A with 48,000 playable and 0 padding, and B with 24,000 playable, 100 padding
        // and 312 preSkip, gives 48,000 + 24,100 + 312 − 100 = 72,312 samples.
        assertEquals(originals.sumOf { playable(it) + it.padding } + originals[1].preSkip - originals[1].padding, playable(joined))

        val parts = mutableListOf<Pair<Int, Boolean>>()
        // The callback receives the part index and whether that part is done.
        val apart = MergeService.unMerge(ctx, merged.mergedName) { i, done -> parts += i to done } as MergeService.Outcome.UnMerged
        assertEquals(listOf(first, second), apart.partNames)
        // Each part reports a start and then a finish, and the parts come in order.
        assertEquals(listOf(0 to false, 0 to true, 1 to false, 1 to true), parts)
        assertEquals(setOf(first, second), fx.folder.list()!!.toSet())
        assertEquals(setOf(first, second), RecordingCatalog.all(ctx).map { it.displayName }.toSet())
        // After the split, no merge record is left in the database.
        assertTrue(RecordingDatabase.get(ctx).mergePartDao().allMergedNames().isEmpty())
        // Each part is its original again: the same packets, priming and length.
        listOf(first, second).zip(originals).forEach { (name, original) ->
            val back = OggOpus.read(File(fx.folder, name))
            assertEquals(original.preSkip, back.preSkip)
            assertEquals(original.finalGranule, back.finalGranule)
            // Packets are compared byte for byte.
            original.packets.zip(back.packets).forEach { (a, b) -> assertArrayEquals(a, b) }
            assertPagesValid(File(fx.folder, name).readBytes())
        }
    }

    @Test
    fun filesOfDifferentFormatsAreNotMerged() = runBlocking {
        fx.put("20250101_120000.000+0000_in_Alice.ogg")
        // A bare RIFF/WAVE header with zero sizes is enough to put a second format into the
        // folder.
        File(fx.folder, "20250101_120500.000+0000_in_Alice.wav").writeBytes("RIFF\u0000\u0000\u0000\u0000WAVE".toByteArray())
        RecordingCatalog.importIfEmpty(ctx) { RecordingsRepository.importRecordings(ctx) }

        val outcome = MergeService.merge(ctx, "20250101_120000.000+0000_in_Alice.ogg", listOf("20250101_120500.000+0000_in_Alice.wav"), {}, {})
        assertTrue(outcome is MergeService.Outcome.Failed)
        // Both inputs remain, and no merged file was written.
        assertEquals(2, fx.folder.list()!!.size)
        assertFalse(RecordingCatalog.all(ctx).any { it.displayName.contains(".001") })
    }

    @Test
    fun wavCallsWithAnOddSizedChunkBeforeTheirSoundMerge() = runBlocking {
        // 8 kHz mono PCM, with a 3-byte LIST chunk and its pad byte between format and data.
        fun wav(name: String, samples: Int) {
            // Layout: 12-byte RIFF header, 24-byte fmt chunk, LIST chunk of 8 + 3 + 1 pad bytes,
            // then an 8-byte data header, 56 bytes in all; the RIFF size is the total minus 8, so
            // 48 + 2 × samples.
            val body = ByteBuffer.allocate(56 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(48 + 2 * samples)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
                .put("LIST".toByteArray()).putInt(3).put(byteArrayOf(1, 2, 3, 0)).put("data".toByteArray()).putInt(2 * samples)
            File(fx.folder, name).writeBytes(body.array())
        }
        wav("20250101_120000.000+0000_in_Alice.wav", 800)
        wav("20250101_120500.000+0000_in_Alice.wav", 400)
        RecordingCatalog.importIfEmpty(ctx) { RecordingsRepository.importRecordings(ctx) }

        val merged = MergeService.merge(ctx, "20250101_120000.000+0000_in_Alice.wav", listOf("20250101_120500.000+0000_in_Alice.wav"), {}, {})
        val name = (merged as? MergeService.Outcome.Merged ?: error(merged.toString())).mergedName
        // 800 + 400 frames gives 1,200, which is only reached when the LIST chunk's pad byte is
        // skipped.
        assertEquals(1_200L, Wav.read(File(fx.folder, name)).frames)
    }

    private fun assertPagesValid(bytes: ByteArray) {
        var at = 0
        var pages = 0
        while (at < bytes.size) {
            // Byte 26 of an Ogg page header holds the number of segments.
            val segments = bytes[at + 26].toInt() and 0xFF
            // The page size is the 27-byte header, plus the segment table, plus the sum of its
            // lacing values.
            val size = 27 + segments + (0 until segments).sumOf { bytes[at + 27 + it].toInt() and 0xFF }
            val page = bytes.copyOfRange(at, at + size)
            val stored = page.copyOfRange(22, 26)
            // The checksum field is zeroed before the CRC is computed over the page.
            for (i in 22 until 26) page[i] = 0
            val crc = OggEndOfStream.crc(page)
            // The stored CRC is compared least significant byte first.
            assertArrayEquals(ByteArray(4) { (crc ushr (8 * it)).toByte() }, stored)
            // Byte 5 is the header type: bit 2 marks the beginning of the stream, and bit 4 marks
            // its end.
            val flags = bytes[at + 5].toInt()
            if (pages == 0) assertEquals(2, flags and 2)
            at += size
            // Only the page that ends exactly at the end of the file is required to carry the
            // end-of-stream flag.
            if (at == bytes.size) assertEquals(4, flags and 4)
            pages++
        }
    }
}
