package com.cyremex.callvault.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

// Schemes we surface as tappable links inside text. Anchored to the scheme so a
// bare domain ("example.com") is left inert. Trailing sentence punctuation is trimmed off the
// link.
private val URL_PATTERN = Regex("""https?://\S+""")
private const val TRAILING_PUNCTUATION = ".,;:!?)"

/**
 * Character ranges of tappable URLs in [text] (http/https only), in ascending order, with
 * trailing punctuation trimmed. Pure String matching.
 */
fun findUrlRanges(text: String): List<IntRange> =
    URL_PATTERN.findAll(text).mapNotNull { match ->
        val url = match.value.trimEnd { it in TRAILING_PUNCTUATION }
        if (url.isEmpty()) null else match.range.first until match.range.first + url.length
    }.toList()

/**
 * [text] as an [AnnotatedString] with each detected URL styled underlined + [linkColor] and
 * given a [LinkAnnotation.Url] so tapping it opens the link through the text's own
 * `uriHandler`. A string without URLs is returned as plain (annotation-free) text.
 */
fun linkifyUrls(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // The full text goes in first, so the ranges from findUrlRanges index the same characters the
    // links attach to.
    append(text)
    val linkStyles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
    for (range in findUrlRanges(text)) {
        // addLink takes an exclusive end, while an IntRange's last is inclusive.
        addLink(LinkAnnotation.Url(text.substring(range), styles = linkStyles), range.first, range.last + 1)
    }
}
