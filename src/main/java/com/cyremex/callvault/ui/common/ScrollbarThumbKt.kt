@file:JvmName("ScrollbarThumbKt")

package com.cyremex.callvault.ui.common

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws a vertical scrollbar thumb at the right edge of [state]'s content as a pure overlay:
 * it is drawn after the content and never reserves layout width.
 *
 * It draws only while the content is actually scrollable.
 */
fun Modifier.verticalScrollbar(
    state: ScrollState,
    color: Color,
    thickness: Dp = 4.dp,
    minLength: Dp = 32.dp,
): Modifier = drawWithContent {
    // Content is drawn first so the thumb paints on top of it.
    drawContent()
    val thumb = ScrollbarThumb.of(state.value, state.maxValue, size.height, minLength.toPx())
    if (thumb != null) {
        val width = thickness.toPx()
        // The thumb's left edge sits one thickness in from the right edge, e.g. 300px wide with
        // 10px thickness gives 290.
        val inset = size.width - width
        // A corner radius of half the thickness rounds both ends into a pill.
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, thumb.start),
            size = Size(width, thumb.length),
            cornerRadius = CornerRadius(width / 2, width / 2),
        )
    }
}

/**
 * Same overlay treatment as [verticalScrollbar], but measured along the X axis, with the thumb
 * drawn at the bottom edge.
 */
fun Modifier.horizontalScrollbar(
    state: ScrollState,
    color: Color,
    thickness: Dp = 4.dp,
    minLength: Dp = 32.dp,
): Modifier = drawWithContent {
    drawContent()
    val thumb = ScrollbarThumb.of(state.value, state.maxValue, size.width, minLength.toPx())
    if (thumb != null) {
        val height = thickness.toPx()
        // The thumb's top edge sits one thickness above the bottom edge.
        val inset = size.height - height
        drawRoundRect(
            color = color,
            topLeft = Offset(thumb.start, inset),
            size = Size(thumb.length, height),
            cornerRadius = CornerRadius(height / 2, height / 2),
        )
    }
}
