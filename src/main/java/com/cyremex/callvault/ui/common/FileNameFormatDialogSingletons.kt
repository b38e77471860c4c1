package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

// Singleton text/slot lambdas extracted from FileNameFormatDialog
// (FileNameFormatDialog.kt) so every recomposition doesn't allocate fresh lambda
// instances.
internal object FileNameFormatDialogSingletons {

    // -- Template label slot --
    internal val templateLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_file_name_template))
    }

    // -- Button slot (cancel) --
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.general_cancel))
    }

    // -- Button slot (ok) --
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.general_ok))
    }

    // -- Surface content --
    // Shows the dialog with a sample template and no-op callbacks.
    internal val dialogContent: @Composable () -> Unit = {
        FileNameFormatDialog(
            "{date}_{direction}_{contact_name}",
            {},
            {},
        )
    }

    // -- Full-size surface hosting the dialog content --
    internal val dialogSurface: @Composable () -> Unit = {
        Surface(modifier = Modifier.fillMaxSize(), content = dialogContent)
    }
}
