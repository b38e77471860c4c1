package com.cyremex.callvault.ui.screens

import androidx.annotation.StringRes

/**
 * An import failure message: the string resource [res] plus its positional [args].
 */
internal data class ImportFailureMessage(@StringRes val res: Int, val args: List<FailureArg>)
