package com.cyremex.callvault.ui.common

import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry

/** Passes each item's index and entry to the list's key function. */
class TranscriptItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<TranscriptSegmentEntry>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws before the key function is called.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
