package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.share.SharePart

/** A request for the share chooser. */
internal data class CallShareRequest(
    val names: List<String>,
    val start: SharePart,
    val subject: String,
)
