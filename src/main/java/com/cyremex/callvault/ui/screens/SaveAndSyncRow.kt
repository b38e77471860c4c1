/*
 * Declares seven named save-and-sync rows, with no fields or behavior.
 */
package com.cyremex.callvault.ui.screens

enum class SaveAndSyncRow {
    STORAGE_TARGET,
    RECORDING_FOLDER,
    DRIVE_FOLDER,
    UPLOAD_SCHEDULE,
    HIDE_RECORDINGS,
    METADATA_FILE,
    TRANSCRIPT_SIDECAR,
}
