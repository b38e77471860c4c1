package com.cyremex.callvault.transcription.model

import java.util.Locale

/**
 * Storage-space rules for model downloads and imports: a model goes in only with [HEADROOM_BYTES]
 * to spare after it, so that recordings still have room.
 */
object ModelDownloadPolicy {

    /** Space left free after a model is in place. */
    const val HEADROOM_BYTES = 200L * 1024 * 1024

    enum class ImportRoom { FITS, NO_ROOM, FITS_IF_PARTIAL_DISCARDED }

    /**
     * Whether an import of [modelBytes] fits in [freeBytes]. An import is a whole new copy, so a
     * paused download of the same model ([pausedBytes]) is space that could be given back for it.
     */
    fun importRoom(freeBytes: Long, pausedBytes: Long, modelBytes: Long): ImportRoom = when {
        freeBytes >= modelBytes + HEADROOM_BYTES -> ImportRoom.FITS
        pausedBytes > 0 && freeBytes + pausedBytes >= modelBytes + HEADROOM_BYTES -> ImportRoom.FITS_IF_PARTIAL_DISCARDED
        else -> ImportRoom.NO_ROOM
    }

    /** Whether the rest of a download ([modelBytes] less the [partialBytes] kept) fits in [freeBytes]. */
    fun downloadFits(freeBytes: Long, partialBytes: Long, modelBytes: Long): Boolean =
        freeBytes >= (modelBytes - partialBytes).coerceAtLeast(0L) + HEADROOM_BYTES

    /** Megabytes, one decimal, for logs. */
    fun mb(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}
