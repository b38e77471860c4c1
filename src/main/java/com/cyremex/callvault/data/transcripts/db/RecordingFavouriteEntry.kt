package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A starred recording: a row exists only while the recording is a favourite. */
@Entity(tableName = "recording_favourites")
data class RecordingFavouriteEntry(
    @PrimaryKey val displayName: String,
)
