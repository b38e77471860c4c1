package com.cyremex.callvault.data.health

/** Derives [SetupHealth] from the stored report. Pure. */
object SetupHealthDeriver {

    /**
     * The newest event decides: a call missing from the captures, a failed capture, or a
     * verified one. A verification made under another [fingerprint] reports the changed setup.
     */
    fun derive(report: SetupHealthStore.Report, fingerprint: String): SetupHealth {
        val gap = report.gaps.maxByOrNull { it.startedAt }
        val failure = report.lastFailure
        val verifiedAt = report.verifiedAt ?: Long.MIN_VALUE
        val gapAt = gap?.startedAt ?: Long.MIN_VALUE
        val failureAt = failure?.atMillis ?: Long.MIN_VALUE
        return when {
            gap != null && gapAt > verifiedAt && gapAt >= failureAt -> SetupHealth.CallNotRecorded(gap.startedAt, gap.label)
            failure != null && failureAt > verifiedAt -> SetupHealth.Failed(failure.reason, failure.atMillis, failure.label)
            report.verifiedAt == null -> SetupHealth.Unverified
            report.verifiedFingerprint != fingerprint -> SetupHealth.SetupChanged
            else -> SetupHealth.Verified(report.verifiedAt)
        }
    }
}
