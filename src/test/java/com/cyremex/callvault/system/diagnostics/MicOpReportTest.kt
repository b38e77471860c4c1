/*
 * Feeds MicOpReport.heldMicOps a text dump of app-op state and checks which microphone ops it
 * reports as held. The dump mixes a running PLAY_AUDIO op, a past RECORD_AUDIO access with no
 * running line, and two running microphone ops. The expected list keeps just the two running
 * microphone ops, each tagged with its uid, package and the running time text.
 */
package com.cyremex.callvault.system.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Test

class MicOpReportTest {

    @Test
    fun onlyRunningMicOpsCountAndEachNamesItsHolder() {
        val dump = """
            Current AppOps Service state:
              Uid 2000:
                state=fg
                Package com.android.shell:
                  PLAY_AUDIO (allow):
                    Running start at: +9s ago
                  RECORD_AUDIO (allow):
                    Access: [fg-s] 2025-03-07 09:05:01.123 (-1m2s) duration=+3s
                    Running start at: +1m2s ago
              Uid u0a123:
                Package org.example.notes:
                  RECORD_AUDIO (allow):
                    Access: [top-s] 2025-03-07 09:00:00.000 (-6m) duration=+4s
                  PHONE_CALL_MICROPHONE (allow):
                    Running start at: +5s ago
        """.trimIndent()

        val held = MicOpReport.heldMicOps(dump)

        assertEquals(
            listOf(
                MicOpReport.Op("2000", "com.android.shell", "RECORD_AUDIO", "+1m2s ago"),
                MicOpReport.Op("u0a123", "org.example.notes", "PHONE_CALL_MICROPHONE", "+5s ago"),
            ),
            held,
        )
        // The op from com.android.shell reports isShell and the op from the other package does
        // not.
        assertEquals(listOf(true, false), held.map { it.isShell })
    }
}
