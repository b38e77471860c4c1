/*
 * Wraps a NoteDraft as a text callback that forwards each string to edit.
 */
package com.cyremex.callvault.ui.common

internal class NoteDraftEdit(private val draft: NoteDraft) : (String) -> Unit {
    override fun invoke(text: String) = draft.edit(text)
}
