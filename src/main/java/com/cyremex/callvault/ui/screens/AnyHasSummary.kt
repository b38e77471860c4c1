package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.transcripts.TranscribeAgain

/** Whether any of [names] already has a summary. */
internal suspend fun anyHasSummary(context: Context, names: ArrayList<String>): Boolean =
    TranscribeAgain.anyHasSummary(context, names)
