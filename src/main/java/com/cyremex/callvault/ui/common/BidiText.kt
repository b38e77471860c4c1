package com.cyremex.callvault.ui.common

/**
 * Unicode bidirectional isolation for text of unknown direction, such as a contact name or a
 * phone number placed in a sentence.
 */
object BidiText {
    /** FIRST STRONG ISOLATE: the text takes the direction of its first strong character. */
    private const val FSI = '\u2068'

    /** POP DIRECTIONAL ISOLATE: ends the isolate. */
    private const val PDI = '\u2069'

    /**
     * [text] wrapped in an isolate, so a right-to-left name keeps its own order and does not
     * reorder the text around it.
     */
    fun isolate(text: String): String = "$FSI$text$PDI"
}
