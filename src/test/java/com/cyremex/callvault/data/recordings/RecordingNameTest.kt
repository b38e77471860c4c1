/*
 * Checks that RecordingsRepository.parseName reads several file-name layouts into a ParsedName of
 * start millis, direction, number, contact name and the value after a voip- marker. It also checks
 * the name rules of ImportedRecording.labelOf, isCarrierCallWithoutDirection and seedsFromDevice.
 * Each expected start comes from noon and the offset written in the name.
 */
package com.cyremex.callvault.data.recordings

import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.recordings.RecordingsRepository.ParsedName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingNameTest {
    private val noon = 1_735_732_800_000L

    @Test
    fun namesOfEveryTemplateAreRead() {
        val parse = RecordingsRepository::parseName
        // The in marker right after the stamp gives INCOMING, and spaces in the contact name are
        // kept.
        assertEquals(ParsedName(noon, RecordingDirection.INCOMING, null, "Alex Smith", null), parse("20250101_120000.000+0000_in_Alex Smith.ogg"))
        // Contact first, then number, then the stamp; no direction marker, so direction is null.
        assertEquals(ParsedName(noon, null, "+15550123", "Alex_Smith", null), parse("Alex_Smith_+15550123_20250101_120000.000+0000.m4a"))
        // An offset of +0100 makes 12:00 local equal 11:00 UTC, so the start is noon minus
        // 3_600_000 ms.
        assertEquals(ParsedName(noon - 3_600_000, null, null, "Ana", "whatsapp"), parse("20250101_120000.000+0100_voip-whatsapp_Ana.ogg"))
        // A number after @ is read even with a compact stamp that has no separators.
        assertEquals("+15550123", parse("Alex@+15550123_20250101120000.m4a").number)
        // A custom template may put `{direction}` anywhere, not only right after the stamp.
        assertEquals(ParsedName(noon, RecordingDirection.INCOMING, null, "Alex Smith", null), parse("20250101_120000.000+0000_Alex Smith_in.ogg"))

        // labelOf drops the stamp, the import and transcribeonly markers, and the extension.
        assertEquals("meeting notes", ImportedRecording.labelOf("20250101_120000.000+0000_import_transcribeonly_meeting notes.m4a"))
        assertFalse(RecordingsRepository.isCarrierCallWithoutDirection("20250101_120000.000+0000_import_call.ogg"))
        // With DRIVE, a directional call name does not seed from the device but an imported one
        // does; with LOCAL, a .json name does not.
        assertFalse(RecordingsRepository.seedsFromDevice(StorageTarget.DRIVE, "20250101_120000.000+0000_in_Alex.ogg"))
        assertTrue(RecordingsRepository.seedsFromDevice(StorageTarget.DRIVE, "20250101_120000.000+0000_import_call.ogg"))
        assertFalse(RecordingsRepository.seedsFromDevice(StorageTarget.LOCAL, "20250101_120000.000+0000_in_Alex.json"))
    }
}
