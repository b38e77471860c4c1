package com.cyremex.callvault.services.recording

/**
 * What a completed wall-clock slice contributes to capture-loss accounting.
 * An empty slice is SILENT, a slice whose loss is accounted for is EXCUSED,
 * and any other non-empty residue is UNEXPLAINED.
 */
internal enum class MissReport { SILENT, EXCUSED, UNEXPLAINED }
