package com.cyremex.callvault.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The note being typed for a recording, held as Compose state so the field redraws on each
 * [edit]. It starts from the saved note, [initial].
 */
class NoteDraft(initial: String) {
    /** The text as typed so far. */
    var text: String by mutableStateOf(initial)
        private set

    /** Replaces the draft with what the field now holds. */
    fun edit(text: String) {
        this.text = text
    }
}
