package com.cyremex.callvault.ui.screens

/**
 * The non-blank [parts] as one text, a blank line between paragraphs; empty when none is left.
 * Example: ("Short line.", null, "A hint.") gives "Short line.\n\nA hint.".
 */
fun joinExplanations(vararg parts: String?): String =
    parts.filterNot { it.isNullOrBlank() }.joinToString("\n\n")
