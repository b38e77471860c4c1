package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.clips.ClipLine

/** True once the clip has transcript lines. */
fun hasClipLinesCopy(list: List<ClipLine>): Boolean = list.isNotEmpty()
