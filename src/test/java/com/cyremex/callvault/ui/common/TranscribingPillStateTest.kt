/*
 * Checks how TranscribingPillState.from turns progress values into a pill, and which recording
 * gets a percent.
 */
package com.cyremex.callvault.ui.common

import org.junit.Assert.assertEquals
import org.junit.Test

class TranscribingPillStateTest {
    @Test
    fun buildsThePillFromWorkerProgress() {
        // With false first, the pill is Hidden whatever the counts.
        assertEquals(TranscribingPillState.Hidden, TranscribingPillState.from(false, 0, 3, "a", 10))
        // A total of 0 gives Starting.
        assertEquals(TranscribingPillState.Starting, TranscribingPillState.from(true, 0, 0, null, 0))
        // A total of 1 gives Single with the name and percent.
        assertEquals(TranscribingPillState.Single("a", 40), TranscribingPillState.from(true, 0, 1, "a", 40))
        // Two of five done: the third is running. A stale count never goes past the total.
        assertEquals(TranscribingPillState.Batch("c", 3, 5, 20), TranscribingPillState.from(true, 2, 5, "c", 20))
        // Five of five done still shows position 5, not 6.
        assertEquals(TranscribingPillState.Batch("e", 5, 5, 0), TranscribingPillState.from(true, 5, 5, "e", 0))
    }

    @Test
    fun givesPercentOnlyToTheRunningRecording() {
        val pill = TranscribingPillState.Batch("c", 3, 5, 20)
        assertEquals(20, pill.percentFor("c"))
        // Only the named running recording gets its percent; any other name, and Starting, give 0.
        assertEquals(0, pill.percentFor("d"))
        assertEquals(0, TranscribingPillState.Starting.percentFor("c"))
    }
}
