package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.data.transcripts.TagRepository

/** Removes a single [tag] from this call. */
internal suspend fun removeTag(
    context: android.content.Context,
    displayName: String,
    tag: String,
) {
    // Affects only this displayName, while deleteTagEverywhere removes the tag from all calls.
    TagRepository.remove(context, displayName, tag)
}
