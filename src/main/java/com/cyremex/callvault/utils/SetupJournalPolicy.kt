package com.cyremex.callvault.utils

/**
 * Decides which log lines the setup journal records.
 */
object SetupJournalPolicy {

    /** The tags the setup journal may record; any other tag is dropped. */
    private val TAGS: Set<String> = setOf(
        "", "",
        "", "CV:AdbConnectionService", "", "CV:ConnectPort", "CV:SetupReport",
        "CV:RecorderLauncher", "CV:RecorderBackend", "CV:RecorderConn", "CV:RecorderReadiness", "",
        "CV:ServerExtractor", "CV:Grants", "CV:OfflineRecording", "CV:UsbDefault", "CV:BootReceiver",
        "CV:UpdateReplacedRecv", "CV:CallVaultApplication",
    )

    /** The size limit of the journal; once reached nothing more is recorded. */
    const val MAX_BYTES: Long = 64L * 1024L

    /**
     * Whether a line with [tag] reaches the journal: it must be open, below
     * [MAX_BYTES], and the tag must be enrolled.
     */
    fun shouldRecord(tag: String, isClosed: Boolean, bytesWritten: Long): Boolean =
        !isClosed &&
            bytesWritten < MAX_BYTES &&
            tag in TAGS
}
