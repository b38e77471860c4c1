package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.clips.ClipCutter
import com.cyremex.callvault.data.recordings.RecordingsRepository

/** MIME type of the recording, as reported by [ClipCutter]. */
private suspend fun clipMimeType(context: Context, item: RecordingsRepository.RecordingItem): String? =
    ClipCutter.mimeOf(context, item.uri)
