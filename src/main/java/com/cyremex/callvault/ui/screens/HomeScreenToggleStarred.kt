package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.FavouriteRepository

/** Persist the row's favourite flag. */
internal suspend fun toggleStarred(
    context: Context,
    item: RecordingsRepository.RecordingItem,
    starred: Boolean
) = FavouriteRepository.toggle(context, item.displayName, starred)
