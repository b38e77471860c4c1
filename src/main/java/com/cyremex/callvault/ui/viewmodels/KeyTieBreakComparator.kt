/*
 * Compares map entries with the base comparator and, only when that reports a tie, breaks it by
 * comparing the entries' string keys.
 */
package com.cyremex.callvault.ui.viewmodels

internal class KeyTieBreakComparator(
    private val baseComparator: Comparator<Map.Entry<String, *>>,
    private val keyComparator: Comparator<String>
) : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int {
        val result = baseComparator.compare(a, b)
        if (result != 0) return result
        return keyComparator.compare(a.key, b.key)
    }
}
