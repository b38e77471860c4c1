package com.cyremex.callvault.data.voip

/**
 * Pure per-app recording policy for VoIP apps.
 *
 * The set holds the VoIP deny-list (apps on it MUST NOT be recorded). Flipping an app's switch
 * means removing it from this set (record) or adding it back (don't record).
 */
object VoipAppPolicy {
    /** True when a call from [packageName] should be recorded, given [excluded] is the deny-list. */
    fun shouldRecord(packageName: String?, excluded: Set<String>): Boolean =
        // A missing or blank package name is recorded: it proves nothing about the app's policy.
        packageName.isNullOrBlank() || packageName !in excluded

    /** The [excluded] set after setting [packageName] to be recorded ([record]) or not. */
    fun withRecording(excluded: Set<String>, packageName: String, record: Boolean): Set<String> =
        if (record) excluded - packageName else excluded + packageName
}
