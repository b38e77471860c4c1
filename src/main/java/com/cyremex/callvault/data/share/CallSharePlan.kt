package com.cyremex.callvault.data.share

/**
 * The share-sheet's logic. Given which [ShareableCall]s are in the batch it works
 * out what a user could possibly share, what to pre-tick, how the text parts are
 * written, and how the chosen parts should be delivered.
 */
object CallSharePlan {

    /** Only the kinds that are present for at least one call are worth offering. */
    fun available(calls: List<ShareableCall>): Set<SharePart> =
        SharePart.entries.filter { part -> calls.any { it.has(part) } }.toSet()

    /**
     * What a fresh share pre-ticks. Starts from the given part when it is
     * available; falls back to the first part anything in the batch actually has.
     */
    fun initialTicks(start: SharePart, available: Set<SharePart>): Set<SharePart> = when {
        start in available -> setOf(start)
        // When the set comes from available(), it keeps the enum's order, so the fallback prefers
        // RECORDING, then TRANSCRIPT, then SUMMARY.
        available.isNotEmpty() -> setOf(available.first())
        else -> emptySet()
    }

    /** Whenever the recording is ticked, the share is delivered as files. */
    fun asFiles(ticks: Set<SharePart>): Boolean = SharePart.RECORDING in ticks

    /** `<name without extension> — <word>.txt`. */
    fun textFileName(displayName: String, word: String): String =
        "${displayName.substringBeforeLast('.', displayName)} — $word.txt"

    /**
     * Summary, then the transcript below it, each under its heading, when both
     * have words. Either on its own is returned bare, without a heading. Null
     * once nothing has any words.
     */
    fun combinedText(
        summary: String?,
        transcript: String?,
        summaryHeading: String,
        transcriptHeading: String,
    ): String? {
        // Summary is listed first so it prints above the transcript; null or blank text is dropped
        // and the rest trimmed.
        val parts = listOfNotNull(
            summary?.takeIf { it.isNotBlank() }?.let { summaryHeading to it.trim() },
            transcript?.takeIf { it.isNotBlank() }?.let { transcriptHeading to it.trim() },
        )
        return when (parts.size) {
            0 -> null
            // A lone part has no heading: summary "  Hi " with a null transcript gives "Hi".
            1 -> parts.single().second
            else -> parts.joinToString("\n\n") { (heading, text) -> "$heading\n\n$text" }
        }
    }
}
