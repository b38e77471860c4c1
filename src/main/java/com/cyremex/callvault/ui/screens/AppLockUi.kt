package com.cyremex.callvault.ui.screens

/** What the app shows given its lock settings and this session's state. */
enum class AppLockUi {
    /** Unlocked, or no lock is enabled: the real app. */
    APP,

    /** Locked and the prompt has not been dismissed: the theme alone, nothing else. */
    WAITING,

    /** Locked after the prompt was dismissed: the door. */
    DOOR,
}

/**
 * Picks what to show: [AppLockUi.APP] when no lock is enabled or the app is
 * unlocked; otherwise [AppLockUi.DOOR] if the prompt was dismissed, else
 * [AppLockUi.WAITING].
 */
fun appLockUi(
    lockEnabled: Boolean,
    isUnlocked: Boolean,
    promptDismissed: Boolean,
): AppLockUi =
    if (!lockEnabled || isUnlocked) AppLockUi.APP
    else if (promptDismissed) AppLockUi.DOOR
    else AppLockUi.WAITING
