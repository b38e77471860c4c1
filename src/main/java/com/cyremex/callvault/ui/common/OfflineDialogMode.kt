package com.cyremex.callvault.ui.common

/** Which way [OfflineRecordingDialog] switches offline recording. */
enum class OfflineDialogMode { ENABLE, DISABLE }

/**
 * The step [OfflineRecordingDialog] is at: the warning before enabling, the work itself, and its
 * outcome.
 */
internal enum class OfflinePhase { WARNING, WORKING, SUCCESS, FAILED }
