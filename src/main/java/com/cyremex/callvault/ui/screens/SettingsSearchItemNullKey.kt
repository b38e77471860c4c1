/*
 * A key function that returns null whatever item it is given.
 */
package com.cyremex.callvault.ui.screens

object SettingsSearchItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
