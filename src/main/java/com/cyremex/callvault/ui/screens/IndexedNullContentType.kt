/*
 * Content-type lookup by index that reads items[index], then returns null.
 */
package com.cyremex.callvault.ui.screens

private class IndexedNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
