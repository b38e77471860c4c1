/*
 * Maps a list index to a key by applying key to items[i].
 */
package com.cyremex.callvault.ui.screens

class ScopedSettingsItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
