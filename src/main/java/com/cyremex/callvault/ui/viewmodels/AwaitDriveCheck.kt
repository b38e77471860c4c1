package com.cyremex.callvault.ui.viewmodels

import kotlinx.coroutines.Deferred

/** Awaits the Drive check started for a pull-to-refresh and returns its result. */
internal suspend fun awaitDriveCheck(
    driveCheck: Deferred<Result<Int>>,
): Result<Int> = driveCheck.await()
