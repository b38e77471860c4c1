/*
 * A content-type function that returns null for any item passed in.
 */
package com.cyremex.callvault.ui.screens

object SettingsSearchItemNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
