/*
 * Builds a lookup by index that passes both the index and the item to key.
 */
package com.cyremex.callvault.ui.screens

private class IndexedItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
