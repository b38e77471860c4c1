package com.cyremex.callvault.data.merge

import com.cyremex.callvault.data.recordings.db.MergePartEntry

/**
 * Builds the part map of a merged recording from its inputs and where each one
 * landed in the output.
 *
 * Inputs that already carry their own part map have those inner parts carried
 * across, shifted to the input's place in the output.
 */
object MergeManifest {

    /** One input of a merge. */
    data class Input(
        val displayName: String,
        val lastModified: Long,
        /** Inner parts of the input, if it was itself a merge. */
        val existingParts: List<MergePartEntry>,
    )

    /**
     * Flattens the whole chain into one part map. [boundaries] holds, per input and in
     * the same order, where that input landed in the output.
     */
    fun flatten(
        inputs: List<Input>,
        boundaries: List<AudioConcat.PartBoundary>,
    ): List<MergePartEntry> {
        /**
         * Boundaries pair with inputs by index.
         */
        require(inputs.size == boundaries.size) { "Every input needs to have landed somewhere" }
        val out = mutableListOf<MergePartEntry>()
        inputs.forEachIndexed { i, segment ->
            val boundary = boundaries[i]
            if (segment.existingParts.isEmpty()) {
                // Position is 1-based and counts across all inputs, so flattened inner parts are
                // numbered in sequence with plain ones.
                out += MergePartEntry(
                    recordingFileId = "",
                    position = out.size + 1,
                    displayName = segment.displayName,
                    frameStart = boundary.frameStart,
                    frameCount = boundary.frameCount,
                    startTimeUs = boundary.startTimeUs,
                    durationUs = boundary.durationUs,
                    fileLastModified = segment.lastModified,
                    encoderDelayUs = boundary.encoderDelayUs,
                    encoderPaddingUs = boundary.encoderPaddingUs,
                )
            } else {
                // Inner parts keep their own relative order by position, whatever order the stored
                // list holds.
                for (inner in segment.existingParts.sortedBy { it.position }) {
                    // Only the start frame and start time move. Example: boundary frameStart 1000
                    // plus inner frameStart 200 gives 1200. Count, duration and encoder fields
                    // carry over unchanged.
                    out += inner.copy(
                        recordingFileId = "",
                        position = out.size + 1,
                        frameStart = boundary.frameStart + inner.frameStart,
                        startTimeUs = boundary.startTimeUs + inner.startTimeUs,
                    )
                }
            }
        }
        return out
    }
}
