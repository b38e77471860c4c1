/*
 * Enumerates five app screens; their declaration order sets each constant's ordinal.
 */
package com.cyremex.callvault.ui.navigation

enum class AppScreen {
    Disclaimer,
    Permissions,
    Wizard,
    Home,
    Settings,
}
