package com.cyremex.callvault.ui.common

import androidx.annotation.StringRes

/**
 * One entry in the release highlights.
 *
 * @property version the version this entry belongs to.
 * @property title string resource id of the title.
 * @property whereToFind when non-null, the card shows a forward pointer. This is NOT a link; it is text.
 */
data class ReleaseHighlight(
    val version: String,
    @StringRes val title: Int,
    @StringRes val items: Int? = null,
    @StringRes val whereToFind: Int? = null,
)
