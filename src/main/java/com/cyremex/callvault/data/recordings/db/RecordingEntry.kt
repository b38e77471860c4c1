package com.cyremex.callvault.data.recordings.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single recording's sync state across both storage locations
 * (local and Drive).
 *
 * [displayName] is the primary key.
 */
@Entity(tableName = "recordings")
data class RecordingEntry(
    @PrimaryKey val displayName: String,
    val localUri: String? = null,
    val driveUri: String? = null,
    val localSizeBytes: Long? = null,
    val driveSizeBytes: Long? = null,
    val lastModified: Long = 0L,
    val durationSeconds: Long? = null,
)
