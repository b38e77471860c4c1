package com.cyremex.callvault.ui.common

import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry

/**
 * Content type for each transcript line; every line shares the default (null) content type.
 */
class TranscriptContentType(
    private val items: List<TranscriptSegmentEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is kept for its bounds check: an out-of-range index throws.
        items[index]
        return null
    }
}
