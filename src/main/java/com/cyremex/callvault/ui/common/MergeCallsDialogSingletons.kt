package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

// Singleton text/slot lambdas extracted from MergeCallsDialog
// (MergeCallsDialog.kt) so every recomposition doesn't allocate fresh lambda instances.
internal object MergeCallsDialogSingletons {

    // -- TextButton slot (merge dismiss) --
    internal val mergeCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.general_cancel))
    }

    // -- TextButton slot (merge confirm) --
    internal val mergeConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.merge_confirm))
    }

    // -- TextButton slot (unmerge dismiss) --
    internal val unmergeCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.general_cancel))
    }

    // -- TextButton slot (unmerge confirm) --
    internal val unmergeConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.unmerge_confirm))
    }
}
