/*
 * Supplies the fixed pieces of a contact picker dialog as top-level composable lambdas: a search
 * field hint, a search icon, and cancel and OK labels.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

internal val searchHintTextLambda: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.contact_search_hint))
}

/**
 * A null contentDescription marks the search icon as decorative, so accessibility services skip
 * it.
 */
internal val searchIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
}

/**
 * The RowScope receiver fits a button content slot.
 */
internal val cancelTextLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.general_cancel))
}

/**
 * Shares the RowScope shape of the cancel label.
 */
internal val okTextLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.general_ok))
}
