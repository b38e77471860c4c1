package com.cyremex.callvault.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.cyremex.callvault.data.transcripts.FavouriteRepository

/** Toggles the call's favourite flag from its current value. */
private suspend fun toggleFavourite(
    context: android.content.Context,
    displayName: String,
    isFavourite: State<Boolean>,
) {
    // isFavourite.value is read when this runs, so toggle gets the value current then, not a
    // captured one.
    FavouriteRepository.toggle(context, displayName, isFavourite.value)
}
