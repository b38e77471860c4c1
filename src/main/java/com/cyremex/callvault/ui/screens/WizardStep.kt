package com.cyremex.callvault.ui.screens

// ── Setup section definitions ─────────────────────────────────────────────────

/**
 * One step (section) in the wizard.
 */
enum class WizardStep {
    /**
     * Declaration order sets each step's ordinal; reordering changes ordinals and values() order.
     */
    STORAGE, SCHEDULE, AUTO_RECORD, RELIABILITY, EXPERIMENTAL, AUDIO, FILE_NAME, TRANSCRIPTION, UPDATES,
}
