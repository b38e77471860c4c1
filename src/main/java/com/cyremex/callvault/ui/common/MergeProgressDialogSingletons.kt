package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

// Singleton text/slot lambda extracted from MergeProgressDialog
// (MergeProgressDialog.kt) so every recomposition doesn't allocate a fresh lambda
// instance.
internal object MergeProgressDialogSingletons {

    // -- TextButton slot (close) --
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.general_close))
    }
}
