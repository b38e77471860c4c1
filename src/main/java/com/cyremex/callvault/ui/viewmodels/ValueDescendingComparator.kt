/*
 * Orders map entries by value, largest first, by swapping the arguments; null values sort last.
 */
package com.cyremex.callvault.ui.viewmodels

internal class ValueDescendingComparator : Comparator<Map.Entry<*, Comparable<Any>?>> {
    override fun compare(o1: Map.Entry<*, Comparable<Any>?>, o2: Map.Entry<*, Comparable<Any>?>): Int =
        compareValues(o2.value, o1.value)
}
