package com.cyremex.callvault.ui.common

/**
 * One phone number of a contact, as [ContactSelectionDialog] lists it. A contact with several
 * numbers gives one item per number; the number is what gets selected and stored.
 */
data class ContactItem(
    val name: String,
    val number: String,
)
