/*
 * Forwards a tag deletion request with its context straight to TagRepository.deleteEverywhere.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.data.transcripts.TagRepository

/** Purges [tag] from every recording. */
internal suspend fun deleteTagEverywhere(context: android.content.Context, tag: String) {
    TagRepository.deleteEverywhere(context, tag)
}
