/*
 * A click callback with no effect; invoking it only returns Unit.
 */
package com.cyremex.callvault.ui.screens

internal object SettingsSearchEmptyClick : Function0<Unit> {
    override fun invoke(): Unit {}
}
