package com.cyremex.callvault.ui.common

/**
 * Pure geometry for an overlay scrollbar thumb: given a scroll position, the total scrollable
 * range, the content viewport length and a minimum thumb length, where the thumb sits and how long it is.
 * Returns `null` when there is nothing to scroll or the viewport is empty, so no scrollbar is drawn.
 * The drawing itself lives in [verticalScrollbar] and [horizontalScrollbar].
 */
object ScrollbarThumb {
    data class Thumb(val start: Float, val length: Float)

    fun of(scroll: Int, maxScroll: Int, viewport: Float, minLength: Float): Thumb? {
        /**
         * Int.MAX_VALUE is what ScrollState reports before layout, so no thumb is drawn until the
         * real range is known.
         */
        if (viewport <= 0f || maxScroll <= 0 || maxScroll == Int.MAX_VALUE) return null
        val total = viewport + maxScroll.toFloat()
        /**
         * E.g. viewport 100, maxScroll 300: 100*100/400 = 25, raised to minLength 32.
         */
        val length = (viewport * viewport / total).coerceAtLeast(minLength).coerceAtMost(viewport)
        val progress = (scroll / maxScroll.toFloat()).coerceIn(0f, 1f)
        val start = (viewport - length) * progress
        return Thumb(start, length)
    }
}
