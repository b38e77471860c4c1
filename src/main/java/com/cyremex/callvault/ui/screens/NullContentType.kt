/*
 * Content-type function that gives every item the same null type.
 */
package com.cyremex.callvault.ui.screens

@Suppress("unused")
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
