/*
 * A zero-argument callback that does nothing and returns Unit.
 */
package com.cyremex.callvault.ui.screens

internal object SettingsSearchEmptyAction : Function0<Unit> {
    override fun invoke(): Unit {}
}
