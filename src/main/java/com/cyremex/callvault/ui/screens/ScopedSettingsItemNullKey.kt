/*
 * A key function that returns null for every item it receives.
 */
package com.cyremex.callvault.ui.screens

object ScopedSettingsItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
