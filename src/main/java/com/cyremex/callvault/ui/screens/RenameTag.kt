package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.data.transcripts.TagRepository

/** Renames [tag] to [newName] across every recording. */
internal suspend fun renameTag(
    context: android.content.Context,
    tag: String,
    newName: String,
) {
    // Takes no displayName, so the rename is not tied to one call.
    TagRepository.rename(context, tag, newName)
}
