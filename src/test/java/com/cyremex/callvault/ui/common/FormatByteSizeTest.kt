/*
 * Checks formatByteSize. Plain bytes are shown below 1024, then one decimal per step of 1024 up to
 * GB, which stays the top unit, so 2 TiB shows as 2048.0 GB.
 */
package com.cyremex.callvault.ui.common

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class FormatByteSizeTest {
    private val saved = Locale.getDefault()

    /**
     * US locale fixes the decimal point as a dot; the saved default is restored after each test.
     */
    @Before fun english() = Locale.setDefault(Locale.US)

    @After fun restore() = Locale.setDefault(saved)

    @Test
    fun stepsUpAtEach1024() {
        assertEquals("1023 B", formatByteSize(1023))
        assertEquals("1.0 KB", formatByteSize(1024))
        assertEquals("1.5 KB", formatByteSize(1536))
        assertEquals("1.0 MB", formatByteSize(1024L * 1024))
        assertEquals("2.0 GB", formatByteSize(2L * 1024 * 1024 * 1024))
        assertEquals("2048.0 GB", formatByteSize(2L * 1024 * 1024 * 1024 * 1024))
    }
}
