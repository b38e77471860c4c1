package com.cyremex.callvault.ui.screens

/**
 * State/handle returned by [rememberPopUpPermissionRequest] for the
 * "display over other apps" grant.
 *
 * - [request] runs the caller's `onAllowed` right away if the overlay is already
 *   granted; otherwise it shows a confirmation dialog that leads to the overlay
 *   settings page.
 * - [cancel] aborts a pending Settings round-trip without invoking `onAllowed`.
 * - [isWaiting] is true between opening Settings and either the grant being
 *   seen on resume or [cancel] being called.
 * - [isGranted] is the real "display over other apps" state, recomputed on
 *   every lifecycle resume. Nothing is persisted.
 */
class PopUpPermissionRequest(
    val request: () -> Unit,
    val cancel: () -> Unit,
    val isWaiting: Boolean,
    val isGranted: Boolean,
)
