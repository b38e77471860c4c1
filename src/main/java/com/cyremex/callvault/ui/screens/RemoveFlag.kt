package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.data.transcripts.FlagRepository

/** Removes the flag marking [atMs] for this call. */
internal suspend fun removeFlag(context: android.content.Context, displayName: String, atMs: Long) {
    // The flag to remove is matched by both displayName and atMs.
    FlagRepository.remove(context, displayName, atMs)
}
