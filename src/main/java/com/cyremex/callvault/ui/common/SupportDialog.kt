package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.system.openKofi
import com.cyremex.callvault.system.openPayPal

/**
 * Tapping outside or Cancel calls onDismiss directly, but the open button only shows the menu, so
 * the dialog closes only on Cancel, an outside tap or a chosen option.
 */
@Composable
fun SupportDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    
    // State to track if the dropdown menu is expanded
    var expanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(id = R.string.support_title)) },
        text = { Text(stringResource(id = R.string.support_message)) },
        confirmButton = {
            // The confirm button is a Box that acts as the anchor for the menu
            Box(contentAlignment = Alignment.TopStart) {
                // Only expands the menu and does not call onDismiss, so the dialog stays up while
                // the user picks.
                TextButton(onClick = { expanded = true }) {
                    Text(stringResource(id = R.string.support_open))
                }

                // This is the dropdown menu content
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    // Loop through SUPPORT_OPTIONS
                    SUPPORT_OPTIONS.forEach { option ->
                        // Get the correct label based on the enum value
                        val label = stringResource(
                            when (option) {
                                // This when has no else, so a new SupportOption fails to compile
                                // until it gets a label here.
                                SupportOption.KOFI -> R.string.support_kofi
                                SupportOption.PAYPAL -> R.string.support_paypal
                            }
                        )

                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                expanded = false // Close menu

                                // Close the dialog only when the user taps an option.
                                onDismiss()

                                // Perform action based on the selected option
                                when (option) {
                                    // Runs after the menu and dialog were told to close; context
                                    // was read during composition because LocalContext cannot be
                                    // read inside a click lambda.
                                    SupportOption.KOFI -> {
                                        openKofi(context)
                                    }
                                    SupportOption.PAYPAL -> {
                                        openPayPal(context)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(id = R.string.support_cancel))
            }
        }
    )
}
