package com.cyremex.callvault.data.recordings.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * One part of a merged recording: where the recording that went in landed in the merged file,
 * so that the merge can be taken apart again.
 *
 * Frames are the container's audio packets (Ogg/Opus and MP4) or sample frames (WAV).
 * [encoderDelayUs] and [encoderPaddingUs] are the part's own priming and end trim, which the
 * part gets back when it is cut out again.
 */
@Entity(
    tableName = "merge_parts",
    primaryKeys = ["mergedName", "position"],
    indices = [Index("partName")],
)
data class MergePartEntry(
    /** The merged recording's display name. */
    @ColumnInfo(name = "mergedName") val recordingFileId: String,
    /** 1-based place of this part in the merged file. */
    val position: Int,
    /** The part's own display name. */
    @ColumnInfo(name = "partName") val displayName: String,
    val frameStart: Long,
    val frameCount: Long,
    val startTimeUs: Long,
    val durationUs: Long,
    /** When the part's file was last modified before it was merged. */
    @ColumnInfo(name = "originalLastModified") val fileLastModified: Long,
    val encoderDelayUs: Long,
    val encoderPaddingUs: Long,
)
