/*
 * Groups strings by themselves, so each distinct string becomes its own key, for example for
 * counting repeats.
 */
package com.cyremex.callvault.ui.viewmodels

internal class SourceGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
