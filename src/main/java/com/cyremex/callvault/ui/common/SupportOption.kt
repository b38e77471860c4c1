/*
 * Lists the two support choices that the dialog maps to labels and actions.
 */
package com.cyremex.callvault.ui.common

enum class SupportOption {
    KOFI,
    PAYPAL
}
