/*
 * Maps a list index to a content type by applying contentType to items[i].
 */
package com.cyremex.callvault.ui.screens

class ScopedSettingsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
