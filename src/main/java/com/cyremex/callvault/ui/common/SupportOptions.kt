/*
 * Sets which support options the dialog lists, and in what order: KOFI, then PAYPAL.
 */
package com.cyremex.callvault.ui.common

val SUPPORT_OPTIONS: List<SupportOption> = listOf(
    SupportOption.KOFI,
    SupportOption.PAYPAL,
)
