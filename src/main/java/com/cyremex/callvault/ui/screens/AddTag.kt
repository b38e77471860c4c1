package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.data.transcripts.TagRepository

/** Adds [text] as a tag on this call. */
internal suspend fun addTag(
    context: android.content.Context,
    displayName: String,
    text: String,
) {
    // text goes through as given, with no trimming or empty check here.
    TagRepository.add(context, displayName, text)
}
