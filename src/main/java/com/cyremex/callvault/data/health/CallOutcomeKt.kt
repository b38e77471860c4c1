@file:JvmName("CallOutcomeKt")

package com.cyremex.callvault.data.health

/** Records the observed call and its outcome in the store. */
fun SetupHealthStore.record(
    outcome: CallOutcome,
    atMillis: Long,
    label: String?,
    fingerprint: String,
) {
    // Every call is observed first, whether it verified or failed.
    observeCall(atMillis)
    when (outcome) {
        is CallOutcome.Verified -> recordVerified(atMillis, fingerprint)
        is CallOutcome.Failed -> recordFailure(atMillis, outcome.reason, label)
    }
}
