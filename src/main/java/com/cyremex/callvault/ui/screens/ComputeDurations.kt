package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.transcription.AudioDecoder

/** Duration of each named recording in the library list, 0 when it is missing or has no uri. */
internal suspend fun computeDurations(
    names: ArrayList<String>,
    libraryRecordings: List<RecordingsRepository.RecordingItem>,
    context: Context
): List<Long> = names.map { n ->
    val item = libraryRecordings.firstOrNull { it.displayName == n }
    // The local copy lets the null check smart-cast. The result keeps the order and size of names,
    // and duplicate display names take the first match.
    val uri = item?.uri
    if (item != null && uri != null)
        AudioDecoder.durationMs(context, uri)
    else 0L
}
