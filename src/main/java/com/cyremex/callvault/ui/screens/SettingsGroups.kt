/*
 * Maps settings scopes and home sections to ordered lists of SettingsGroup, and each group to its
 * row ids and preference keys. A home section picks a scope through scopeFor, forScope turns that
 * scope into groups in display order, and rowsOf and settingKeysOf then give each group's
 * contents. The group lists are built once when the object loads and handed out to every caller.
 * None of the when expressions has an else branch, so a new SettingsScope, HomeSection or
 * SettingsGroup entry needs its own branch here or the file stops compiling.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.navigation.HomeSection

/**
 * The scope -> groups mapping: Recordings shows recordings-side groups, Transcripts shows
 * the transcription ones, Summaries the summary group, All shows everything.
 */
object SettingsGroups {
    /**
     * Six recordings-side groups; the order of these lists is the order forScope returns, and so
     * the order the groups are listed in.
     */
    private val RECORDINGS = listOf(
        SettingsGroup.CALLS_TO_RECORD,
        SettingsGroup.CALLS_TO_SKIP,
        SettingsGroup.SOUND_AND_NAMES,
        SettingsGroup.SAVE_AND_SYNC,
        SettingsGroup.CLEANING_UP,
        SettingsGroup.CONNECTION,
    )
    private val TRANSCRIPTS = listOf(
        SettingsGroup.MODEL_AND_LANGUAGE,
        SettingsGroup.WHEN_TO_TRANSCRIBE,
    )
    /**
     * A one-element list, so the Summaries scope always yields exactly one group.
     */
    private val SUMMARIES = listOf(SettingsGroup.SUMMARIES)
    /**
     * Concatenates 6 + 2 + 1 + 2 = 11 groups, which is every SettingsGroup entry once and in
     * declaration order; APP and HELP_AND_ABOUT are reachable only through the ALL scope.
     */
    private val ALL = RECORDINGS + TRANSCRIPTS + SUMMARIES +
        listOf(
            SettingsGroup.APP,
            SettingsGroup.HELP_AND_ABOUT,
        )

    /**
     * Ordered view -> groups map
     */
    fun forScope(scope: SettingsScope): List<SettingsGroup> = when (scope) {
        // Returns the shared read-only lists as they are, with no copy made per call.
        SettingsScope.RECORDINGS -> RECORDINGS
        SettingsScope.TRANSCRIPTS -> TRANSCRIPTS
        SettingsScope.SUMMARIES -> SUMMARIES
        SettingsScope.ALL -> ALL
    }

    /**
     * The scope the settings open at for a home section; the hub opens all of them.
     */
    fun scopeFor(section: HomeSection): SettingsScope = when (section) {
        // The hub has no scope of its own, so it maps to ALL and shows every group.
        HomeSection.Hub -> SettingsScope.ALL
        HomeSection.Recordings -> SettingsScope.RECORDINGS
        HomeSection.Transcripts -> SettingsScope.TRANSCRIPTS
        HomeSection.Summaries -> SettingsScope.SUMMARIES
    }

    /**
     * The row ids shown in a group, in display order.
     */
    fun rowsOf(group: SettingsGroup): List<String> = when (group) {
        // Four of these ids are the strings SettingsFolds keys off: CarrierRecordingRow,
        // VoipRecordingSwitch and AfterCallModeRow are its switch rows and each comes before the
        // rows it can fold. Because folding matches plain strings, renaming an id here without
        // changing SettingsFolds stops that row from folding.
        SettingsGroup.CALLS_TO_RECORD -> listOf(
            "CarrierRecordingRow", "VoipRecordingSwitch", "VoipAppPicker",
            "AutoRecordIncomingRow", "AutoRecordOutgoingRow", "RecordFromAnswerRow", "VoipAutoStartRow",
            "VibrationRow", "AfterCallModeRow", "AfterCallAskStyleRow", "AfterCallUnansweredRow",
        )
        SettingsGroup.CALLS_TO_SKIP -> listOf(
            "IgnoreContactsIncomingRow", "IgnoreContactsOutgoingRow",
            "IgnoreAnonymousIncomingRow", "IgnoreCrossCountryIncomingRow", "IgnoreCrossCountryOutgoingRow",
            "VoipIgnoreContactsRow", "MinDurationRow",
        )
        SettingsGroup.SOUND_AND_NAMES -> listOf("AudioSection", "FileNameTemplateRow", "SimLabelRow")
        SettingsGroup.SAVE_AND_SYNC -> listOf(
            "StorageTargetRow", "RecordingFolderRow", "DriveFolderRow",
            "UploadScheduleSubSection", "HideRecordingsRow", "MetadataFileRow", "TranscriptSidecarRow",
        )
        SettingsGroup.CLEANING_UP -> listOf("RetentionPolicyRows", "MergeSubSection")
        SettingsGroup.CONNECTION -> listOf("ConnectionRows")
        SettingsGroup.MODEL_AND_LANGUAGE -> listOf(
            "TranscriptionServiceRows", "TranscriptionModelChoiceRow",
            "TranscriptionModelDownloadRows", "TranscriptionLanguageRows",
        )
        SettingsGroup.WHEN_TO_TRANSCRIBE -> listOf(
            "TranscriptionScheduleRows", "TranscriptionConfirmRow",
            "TranscriptionModeNote",
        )
        SettingsGroup.SUMMARIES -> listOf("SummarySettingsRows")
        SettingsGroup.APP -> listOf(
            "AppearanceRows", "PrivacySubSection", "UpdatesSubSection",
            "ExportImportRow",
        )
        SettingsGroup.HELP_AND_ABOUT -> listOf("BugReportSection", "AboutSection")
    }

    /**
     * The preference keys the rows of a group edit.
     */
    fun settingKeysOf(group: SettingsGroup): List<String> = when (group) {
        // Keys are listed apart from row ids and are not one-to-one with them: this group has 11
        // rows but 12 keys, so a key cannot be found from a row's position.
        SettingsGroup.CALLS_TO_RECORD -> listOf(
            "carrier_recording_enabled", "voip_recording_enabled",
            "voip_recording", "voip_excluded_packages", "auto_record_incoming", "auto_record_outgoing",
            "record_from_answer", "voip_auto_start", "vibration_enabled", "after_call_mode",
            "after_call_ask_style", "after_call_unanswered",
        )
        SettingsGroup.CALLS_TO_SKIP -> listOf(
            "ignore_contacts_mode_incoming",
            "ignore_contacts_mode_outgoing", "ignored_contacts_incoming", "ignored_contacts_outgoing",
            "record_only_contacts_incoming", "record_only_contacts_outgoing", "ignore_anonymous_incoming",
            "ignore_cross_country_incoming", "ignore_cross_country_outgoing", "voip_apply_ignored_contacts",
            "min_duration_seconds",
        )
        SettingsGroup.SOUND_AND_NAMES -> listOf(
            "audio_source", "audio_codec", "audio_bitrate",
            "record_stereo", "file_name_template", "show_sim_label",
        )
        // The sync time is split into separate hour and minute keys, alongside the schedule mode
        // and day of week.
        SettingsGroup.SAVE_AND_SYNC -> listOf(
            "storage_target", "recording_folder_uri", "drive_folder_uri",
            "sync_schedule_mode", "sync_time_hour", "sync_time_minute", "sync_day_of_week",
            "hide_recordings", "write_metadata_file", "write_transcript_sidecar",
        )
        // Retention keeps its own hour and minute keys, separate from the sync time keys above.
        SettingsGroup.CLEANING_UP -> listOf(
            "retention_linked", "retention_local_days",
            "retention_drive_days", "retention_time_hour", "retention_time_minute", "storage_cap_bytes",
            "keep_originals_after_merge",
        )
        SettingsGroup.CONNECTION -> listOf(
            "handoff_persist", "offline_recording", "wd_enforced",
            "wd_auto_approve_network", "wd_never_turn_off",
        )
        SettingsGroup.MODEL_AND_LANGUAGE -> listOf(
            "transcription_service", "transcription_cloud_mobile_data",
            "transcription_custom_base_url", "transcription_custom_model", "transcription_model_id",
            "transcription_language", "transcription_ask_language",
        )
        // Like sync and retention, the transcription run time is stored as separate hour and
        // minute keys.
        SettingsGroup.WHEN_TO_TRANSCRIBE -> listOf(
            "transcription_mode", "transcription_hour",
            "transcription_minute", "transcription_requires_charging", "transcription_batch_limit",
            "transcription_confirm_before_run",
        )
        SettingsGroup.SUMMARIES -> listOf("summary_confirm_requirements")
        SettingsGroup.APP -> listOf(
            "theme_mode", "dynamic_color", "show_toasts",
            "update_check_enabled",
        )
        // The only key this group lists; its about section edits no preference here.
        SettingsGroup.HELP_AND_ABOUT -> listOf("logging_enabled")
    }
}
