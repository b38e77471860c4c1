package com.cyremex.callvault.ui.screens

/**
 * The settings categories the screen is made of, each with a stable string [key].
 */
enum class SettingsGroup(val key: String) {
    /**
     * fromKey matches on these strings, so changing one makes any lookup with the old key return
     * null.
     */
    CALLS_TO_RECORD("group_calls_to_record"),
    CALLS_TO_SKIP("group_calls_to_skip"),
    SOUND_AND_NAMES("group_sound_and_names"),
    SAVE_AND_SYNC("group_save_and_sync"),
    CLEANING_UP("group_cleaning_up"),
    CONNECTION("group_connection"),
    MODEL_AND_LANGUAGE("group_model_and_language"),
    WHEN_TO_TRANSCRIBE("group_when_to_transcribe"),
    SUMMARIES("group_summaries"),
    APP("group_app"),
    HELP_AND_ABOUT("group_help_and_about");

    /**
     * Every key is non-null, so a null key never matches and fromKey(null) returns null.
     */
    companion object {
        /**
         * Looks a group up by its [SettingsGroup.key].
         * @param key The key to look up.
         * @return The matching [SettingsGroup], or `null` for a key not defined here
         */
        fun fromKey(key: String?): SettingsGroup? = entries.find { it.key == key }
    }
}
