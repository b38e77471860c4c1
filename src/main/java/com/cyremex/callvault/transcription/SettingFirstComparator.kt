package com.cyremex.callvault.transcription

import com.cyremex.callvault.transcription.cloud.TranscriptionService

/** Ready services with the configured one before the rest, declaration order kept on ties (stable sort). */
internal class SettingFirstComparator(private val setting: TranscriptionService) : Comparator<TranscriptionService> {
    /**
     * Setting ranks 0, all others 1; e.g. ready [A, B, C] with setting C sorts to [C, A, B].
     */
    override fun compare(a: TranscriptionService, b: TranscriptionService): Int =
        compareValues(if (a === setting) 0 else 1, if (b === setting) 0 else 1)
}
