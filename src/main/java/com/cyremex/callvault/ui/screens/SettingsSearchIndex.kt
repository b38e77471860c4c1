/*
 * Maps each settings-row key to the text that a search over the settings screen can match against,
 * held as fixed data in memory. Each value pairs Android string resource ids with literal English
 * terms. The ids have to be resolved through Resources in the active locale before they are
 * readable text. The terms stay the same whatever language the app shows. The object only holds
 * data and is built once, when it is first accessed; matching is left to whatever reads rows. One
 * row's entry appends the labels of the file-name template presets, so that entry changes with the
 * preset list.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.R
import com.cyremex.callvault.utils.FILE_NAME_TEMPLATE_PRESETS

/**
 * Searchable index for the settings screen: one [Entry] per collapsible row/panel, keyed by that
 * row's key.
 *
 * [Entry.strings] lists every string that panel can render. [Entry.words] is extra hidden
 * vocabulary (synonyms, alternate terms) a user might type that isn't visibly the setting's name.
 * Audio source and channels share one group, so the whole "audio" cluster resolves to one result.
 */
internal object SettingsSearchIndex {

    /**
     * Holds the searchable text for one key as two separate sources. strings are R.string ids
     * typed as Int, so any reader must turn each one into text through a Context or Resources, and
     * the result follows the current locale. words are fixed lowercase Kotlin strings that are
     * never translated, including multi-word phrases such as "after the call". The type cannot
     * check that an Int is really a string id: any Int is accepted here. Both lists may be empty,
     * and for TranscriptionModeNote both are, so that key carries no text at all. Being a data
     * class, two entries with equal lists compare equal.
     */
    data class Entry(
        val strings: List<Int>,
        val words: List<String>,
    )

    /**
     * mapOf keeps insertion order, so iterating rows follows the section order written here:
     * recording, connection, transcription, summary, appearance, privacy and advanced. Keys must
     * stay unique, because a repeated key in mapOf silently keeps the later pair and drops the
     * earlier one. String ids are not unique across entries. For example,
     * settings_ignore_contacts_all sits under both IgnoreContacts rows, and
     * wizard_schedule_hour_label sits under UploadScheduleSubSection and RetentionPolicyRows. Text
     * from such an id is therefore tied to more than one key. Keys are plain strings, so the
     * compiler cannot confirm that each one names a row that exists.
     */
    val rows: Map<String, Entry> = mapOf(
        // --- Recording ---
        "CarrierRecordingRow" to Entry(
            listOf(R.string.settings_carrier_recording, R.string.settings_carrier_recording_description),
            listOf("phone call", "carrier", "sim", "gsm"),
        ),
        "VoipRecordingSwitch" to Entry(
            listOf(
                R.string.settings_voip_recording_description,
                R.string.settings_voip_recording_label,
                R.string.voip_recording_arming,
                R.string.voip_recording_names_hint,
                R.string.voip_recording_unavailable,
                R.string.voip_recording_warning_continue,
                R.string.voip_recording_warning_message,
                R.string.voip_recording_warning_title,
            ),
            listOf("voip", "whatsapp", "telegram", "signal", "app call"),
        ),
        "VoipAppPicker" to Entry(
            listOf(
                R.string.settings_voip_apps_all,
                R.string.settings_voip_apps_hint,
                R.string.settings_voip_apps_label,
                R.string.settings_voip_apps_loading,
            ),
            listOf("voip", "whatsapp", "telegram", "signal", "apps"),
        ),
        "AutoRecordIncomingRow" to Entry(listOf(R.string.settings_auto_record_incoming), emptyList()),
        "AutoRecordOutgoingRow" to Entry(listOf(R.string.settings_auto_record_outgoing), emptyList()),
        "RecordFromAnswerRow" to Entry(
            listOf(R.string.settings_record_from_answer, R.string.settings_record_from_answer_description),
            emptyList(),
        ),
        "VoipAutoStartRow" to Entry(
            listOf(
                R.string.settings_voip_auto_start_description,
                R.string.settings_voip_auto_start_record_label,
            ),
            listOf("voip", "whatsapp", "telegram", "automatic"),
        ),
        "VibrationRow" to Entry(listOf(R.string.settings_vibration_enabled), emptyList()),
        "AfterCallModeRow" to Entry(
            listOf(
                R.string.settings_after_call_mode_ask,
                R.string.settings_after_call_mode_ask_desc,
                R.string.settings_after_call_mode_keep,
                R.string.settings_after_call_mode_keep_desc,
                R.string.settings_after_call_mode_label,
                R.string.settings_after_call_needs_notifications,
            ),
            listOf("keep", "delete", "discard", "ask", "after the call", "call ends", "notification"),
        ),
        "AfterCallAskStyleRow" to Entry(
            listOf(
                R.string.settings_after_call_needs_overlay,
                R.string.settings_after_call_style_label,
                R.string.settings_after_call_style_notification,
                R.string.settings_after_call_style_notification_desc,
                R.string.settings_after_call_style_popup,
                R.string.settings_after_call_style_popup_desc,
            ),
            listOf("pop-up", "popup", "notification", "overlay", "ask", "keep", "delete", "after the call"),
        ),
        "AfterCallUnansweredRow" to Entry(
            listOf(
                R.string.settings_after_call_unanswered_delete,
                R.string.settings_after_call_unanswered_delete_desc,
                R.string.settings_after_call_unanswered_engaged,
                R.string.settings_after_call_unanswered_keep,
                R.string.settings_after_call_unanswered_keep_desc,
                R.string.settings_after_call_unanswered_label,
            ),
            listOf("24 hours", "keep", "delete", "discard", "auto delete", "after the call", "unanswered"),
        ),
        "IgnoreContactsIncomingRow" to Entry(
            listOf(
                R.string.settings_ignore_contacts_all,
                R.string.settings_ignore_contacts_incoming,
                R.string.settings_ignore_contacts_none,
                R.string.settings_ignore_contacts_selected,
                R.string.settings_record_only_selected_contacts,
                R.string.settings_record_only_selected_hint,
                R.string.settings_select_contacts,
            ),
            listOf("skip", "ignore", "blocklist", "whitelist", "only"),
        ),
        "IgnoreContactsOutgoingRow" to Entry(
            listOf(
                R.string.settings_ignore_contacts_all,
                R.string.settings_ignore_contacts_none,
                R.string.settings_ignore_contacts_outgoing,
                R.string.settings_ignore_contacts_selected,
                R.string.settings_record_only_selected_contacts,
                R.string.settings_record_only_selected_hint,
                R.string.settings_select_contacts,
            ),
            listOf("skip", "ignore", "blocklist", "whitelist", "only"),
        ),
        "IgnoreAnonymousIncomingRow" to Entry(
            listOf(R.string.settings_ignore_anonymous_incoming),
            // Synonyms a user may type instead of "anonymous".
            listOf("private number", "hidden number", "unknown", "skip"),
        ),
        "IgnoreCrossCountryIncomingRow" to Entry(
            listOf(R.string.settings_ignore_cross_country_incoming),
            emptyList(),
        ),
        "IgnoreCrossCountryOutgoingRow" to Entry(
            listOf(R.string.settings_ignore_cross_country_outgoing),
            emptyList(),
        ),
        "VoipIgnoreContactsRow" to Entry(
            listOf(
                R.string.settings_voip_ignore_contacts_desc,
                R.string.settings_voip_ignore_contacts_hint,
                R.string.settings_voip_ignore_contacts_label,
            ),
            listOf("voip", "whatsapp", "telegram", "signal", "skip", "ignore", "blocklist"),
        ),
        "MinDurationRow" to Entry(
            listOf(
                R.string.min_duration_caption,
                R.string.min_duration_label,
                R.string.min_duration_off,
                R.string.min_duration_one_minute,
                R.string.min_duration_seconds,
            ),
            listOf("short calls", "minimum", "length", "discard"),
        ),
        "AudioSection" to Entry(
            listOf(
                R.string.audio_channels_mono,
                R.string.audio_channels_stereo,
                R.string.settings_audio_bitrate,
                R.string.settings_audio_bitrate_recommendation,
                R.string.settings_audio_channels,
                R.string.settings_audio_channels_info,
                R.string.settings_audio_codec,
                R.string.settings_audio_source,
                R.string.settings_section_audio,
            ),
            listOf(
                "quality", "bitrate", "codec", "opus", "aac", "mp3",
                "source", "stereo", "mono", "channels",
                "left", "right", "separate", "split",
                "transcribe", "diarization", "speakers",
            ),
        ),
        "FileNameTemplateRow" to Entry(
            buildList {
                // buildList returns a read-only List filled by calling add in order. This lets the
                // eleven fixed ids be followed by a variable number of preset labels, which a
                // listOf literal could not express. The three honor_dialer ids appear in no other
                // entry of this map. They are the only resource text tying that dialer content to
                // any key. The "honor", "huawei", "phone app" and "call history" words cover the
                // same content in untranslated form.
                add(R.string.honor_dialer_hint)
                add(R.string.honor_dialer_missing)
                add(R.string.honor_dialer_ready)
                // settings_audio_codec is also listed under AudioSection, so its resolved text is
                // tied to both keys. Removing it from one entry still leaves it reachable through
                // the other. Keeping it here means a codec-related match can also point at this
                // row, not only at the audio group.
                add(R.string.settings_audio_codec)
                // settings_file_name_template, together with the example and preset ids that
                // follow, appears in no other entry. These three ids are what tie text search
                // uniquely to this key, apart from the preset labels appended at the end. Dropping
                // them would leave the row findable mainly through shared ids that also point at
                // other keys.
                add(R.string.settings_file_name_template)
                add(R.string.settings_file_name_template_example)
                add(R.string.settings_file_name_template_preset)
                // settings_recording_folder_label is shared with RecordingFolderRow, and
                // settings_storage_target_label, added a little further down, is shared with
                // StorageTargetRow. A match on either label therefore points at two keys: this one
                // and the row that owns the setting. Removing one of them here does not hide the
                // owning row.
                add(R.string.settings_recording_folder_label)
                // The save-and-sync and sound-and-names group heading ids are listed under no
                // other key in this map. Heading text from those two groups therefore maps only to
                // this key. By contrast, settings_section_audio belongs to AudioSection, so the
                // audio section heading is not tied to this row.
                add(R.string.settings_group_save_and_sync)
                add(R.string.settings_group_sound_and_names)
                add(R.string.settings_storage_target_label)
                // Appends each preset's labelRes in the order of the preset list, after the eleven
                // fixed ids. With three presets the list would hold 14 ids; with no presets it
                // stays at 11. This runs only once, while rows is being built, so the ids reflect
                // the presets at that moment. buildList keeps duplicates, so two presets sharing
                // one labelRes would add that id twice. A label already listed above would also
                // appear twice.
                FILE_NAME_TEMPLATE_PRESETS.forEach { add(it.labelRes) }
            },
            listOf("filename", "name format", "template", "honor", "huawei", "phone app", "call history"),
        ),
        "SimLabelRow" to Entry(
            listOf(R.string.settings_sim_label_desc, R.string.settings_sim_label_label),
            listOf("dual sim", "sim 2", "two sims"),
        ),
        "StorageTargetRow" to Entry(
            listOf(
                R.string.settings_storage_target_label,
                R.string.storage_target_both,
                R.string.storage_target_drive,
                R.string.storage_target_local,
            ),
            listOf("google drive", "cloud", "backup", "where to save"),
        ),
        "RecordingFolderRow" to Entry(
            listOf(
                R.string.folder_cloud_warning,
                R.string.settings_recording_folder_label,
                R.string.settings_tap_to_select_folder,
            ),
            emptyList(),
        ),
        "DriveFolderRow" to Entry(
            listOf(R.string.settings_drive_folder_desc, R.string.settings_drive_folder_label),
            listOf("google drive", "cloud", "backup"),
        ),
        // The upload-schedule sub-panel has its own key, separate from the Drive folder row.
        "UploadScheduleSubSection" to Entry(
            listOf(
                R.string.wizard_schedule_day_label,
                R.string.wizard_schedule_hour_label,
                R.string.wizard_schedule_minute_label,
                R.string.wizard_schedule_mode_label,
            ),
            listOf("google drive", "sync", "daily", "weekly", "upload"),
        ),
        "HideRecordingsRow" to Entry(
            listOf(
                R.string.settings_hide_recordings_desc,
                R.string.settings_hide_recordings_hint,
                R.string.settings_hide_recordings_label,
            ),
            emptyList(),
        ),
        "MetadataFileRow" to Entry(
            listOf(
                R.string.settings_metadata_file_desc,
                R.string.settings_metadata_file_hint,
                R.string.settings_metadata_file_label,
            ),
            emptyList(),
        ),
        "TranscriptSidecarRow" to Entry(
            listOf(
                R.string.settings_transcript_sidecar_desc,
                R.string.settings_transcript_sidecar_hint,
                R.string.settings_transcript_sidecar_label,
            ),
            emptyList(),
        ),
        // All auto-delete rows (local/Drive retention, linked cleanup and the storage cap) are
        // grouped under one key for the whole feature.
        "RetentionPolicyRows" to Entry(
            listOf(
                R.string.retention_confirm_enable,
                R.string.retention_confirm_message,
                R.string.retention_confirm_title,
                R.string.retention_description,
                R.string.retention_drive_label,
                R.string.retention_linked_label,
                R.string.retention_local_label,
                R.string.retention_period_label,
                R.string.retention_time_label,
                R.string.storage_cap_caption,
                R.string.storage_cap_confirm_message,
                R.string.storage_cap_gigabytes,
                R.string.storage_cap_label,
                R.string.storage_cap_off,
                R.string.wizard_schedule_hour_label,
                R.string.wizard_schedule_minute_label,
            ),
            listOf("delete old", "auto delete", "storage", "cleanup", "space"),
        ),
        "MergeSubSection" to Entry(
            listOf(
                R.string.settings_merge_keep_originals_description,
                R.string.settings_merge_keep_originals_title,
            ),
            emptyList(),
        ),
        // --- Connection & permissions ---
        "ConnectionRows" to Entry(
            listOf(
                R.string.home_whatsnew_offline_enabling,
                R.string.offline_recording_disabling,
                R.string.offline_recording_on,
                R.string.offline_recording_warning_continue,
                R.string.offline_recording_warning_message,
                R.string.offline_recording_warning_shizuku,
                R.string.offline_recording_warning_title,
                R.string.settings_handoff_persist_description,
                R.string.settings_handoff_persist_label,
                R.string.settings_offline_recording_desc,
                R.string.settings_offline_recording_label,
                R.string.settings_offline_recording_reboot_note,
                R.string.settings_pair_again_hint,
                R.string.settings_pair_again_label,
                R.string.settings_pair_again_value,
                R.string.settings_usb_debugging_description,
                R.string.settings_usb_debugging_failed,
                R.string.settings_usb_debugging_label,
                R.string.settings_usb_debugging_on_hint,
                R.string.settings_usb_debugging_recommended,
                R.string.settings_usb_debugging_shizuku_hint,
                R.string.settings_usb_default_applying,
                R.string.settings_usb_default_busy,
                R.string.settings_usb_default_hint,
                R.string.settings_usb_default_label,
                R.string.settings_usb_default_shizuku_hint,
                R.string.settings_wd_auto_approve_description,
                R.string.settings_wd_auto_approve_label,
                R.string.settings_wd_enforce_description,
                R.string.settings_wd_enforce_label,
                R.string.settings_wd_left_on_by_setting,
                R.string.settings_wd_left_on_by_user,
                R.string.settings_wd_never_off_description,
                R.string.settings_wd_never_off_label,
                R.string.settings_wd_mode_label,
                R.string.settings_wd_mode_when_needed,
                R.string.settings_wd_mode_keep_on,
                R.string.settings_wd_mode_keep_on_always,
                R.string.usb_debugging_off_confirm,
                R.string.usb_debugging_off_keep,
                R.string.usb_debugging_off_warn_no_way_in,
                R.string.usb_debugging_off_warn_offline,
                R.string.usb_debugging_off_warn_title,
            ),
            listOf("wifi", "wi-fi", "wireless debugging", "adb", "usb", "offline", "pairing", "shizuku"),
        ),
        // --- Transcription ---
        // One group covers all transcription services (on-device, OpenRouter, Groq and custom).
        "TranscriptionServiceRows" to Entry(
            listOf(
                R.string.transcription_cloud_consent_body,
                R.string.transcription_cloud_consent_confirm,
                R.string.transcription_cloud_consent_title,
                R.string.transcription_cloud_custom_model,
                R.string.transcription_cloud_custom_url,
                R.string.transcription_cloud_custom_url_hint,
                R.string.transcription_cloud_custom_url_invalid,
                R.string.transcription_cloud_get_key,
                R.string.transcription_cloud_key_hide,
                R.string.transcription_cloud_key_label,
                R.string.transcription_cloud_key_label_custom,
                R.string.transcription_cloud_key_show,
                R.string.transcription_cloud_mobile_data,
                R.string.transcription_cloud_mobile_data_desc,
                R.string.transcription_cloud_privacy_note,
                R.string.transcription_cloud_test,
                R.string.transcription_cloud_test_bad_key,
                R.string.transcription_cloud_test_incomplete,
                R.string.transcription_cloud_test_no_key,
                R.string.transcription_cloud_test_no_timings,
                R.string.transcription_cloud_test_ok,
                R.string.transcription_cloud_test_refused,
                R.string.transcription_cloud_test_unreachable,
                R.string.transcription_cloud_testing,
                R.string.transcription_where_custom,
                R.string.transcription_where_custom_desc,
                R.string.transcription_where_groq_desc,
                R.string.transcription_where_on_device,
                R.string.transcription_where_on_device_desc,
                R.string.transcription_where_openrouter_desc,
                R.string.transcription_where_recommended,
                R.string.transcription_where_title,
            ),
            listOf("groq", "openrouter", "cloud", "api key", "whisper", "server"),
        ),
        "TranscriptionModelChoiceRow" to Entry(
            listOf(R.string.transcription_model_label),
            listOf("whisper", "model", "accuracy"),
        ),
        "TranscriptionModelDownloadRows" to Entry(
            // No listed strings: these rows are found only through the hidden words below.
            emptyList(),
            listOf("download", "model", "whisper", "delete model"),
        ),
        "TranscriptionLanguageRows" to Entry(
            listOf(
                R.string.transcription_ask_language_subtitle,
                R.string.transcription_ask_language_title,
                R.string.transcription_language_auto_hint,
                R.string.transcription_language_label,
            ),
            listOf("language", "hebrew", "english"),
        ),
        "TranscriptionScheduleRows" to Entry(
            listOf(
                R.string.transcription_batch_label,
                R.string.transcription_batch_no_limit,
                R.string.transcription_charging_subtitle,
                R.string.transcription_charging_title,
                R.string.transcription_mode_label,
                R.string.transcription_time_label,
                R.string.transcription_warning_confirm,
                R.string.transcription_warning_message,
                R.string.transcription_warning_title,
            ),
            listOf("automatic", "overnight", "schedule", "night"),
        ),
        "TranscriptionConfirmRow" to Entry(
            listOf(R.string.transcription_confirm_subtitle, R.string.transcription_confirm_title),
            emptyList(),
        ),
        "TranscriptionModeNote" to Entry(emptyList(), emptyList()),
        // --- Summary ---
        "SummarySettingsRows" to Entry(
            listOf(
                R.string.summary_requirements_heading,
                R.string.summary_requirements_toggle_label,
                R.string.summary_requirements_toggle_description,
            ),
            listOf("ai", "summary", "gemma", "llm"),
        ),
        // --- Appearance ---
        "AppearanceRows" to Entry(
            listOf(
                R.string.settings_dynamic_color,
                R.string.settings_language,
                R.string.settings_language_system,
                R.string.settings_show_toasts,
                R.string.settings_theme_mode,
                R.string.settings_theme_mode_dark,
                R.string.settings_theme_mode_light,
                R.string.settings_theme_mode_system,
            ),
            listOf("theme", "dark mode", "color", "language"),
        ),
        // --- Privacy ---
        "PrivacySubSection" to Entry(
            listOf(
                R.string.settings_allow_screenshots_description,
                R.string.settings_allow_screenshots_title,
                R.string.settings_app_lock_description,
                R.string.settings_app_lock_title,
                R.string.settings_app_lock_unavailable,
            ),
            listOf("lock", "pin", "fingerprint", "screenshot", "privacy"),
        ),
        // --- Advanced ---
        "UpdatesSubSection" to Entry(
            listOf(R.string.settings_update_check_description, R.string.settings_update_check_label),
            listOf("update", "new version", "github"),
        ),
        "ExportImportRow" to Entry(
            listOf(
                R.string.settings_backup_desc,
                R.string.settings_backup_title,
                R.string.settings_export,
                R.string.settings_import,
            ),
            listOf("backup", "restore", "export", "import"),
        ),
        "BugReportSection" to Entry(
            listOf(
                R.string.settings_bugreport_active_warning,
                R.string.settings_bugreport_save,
                R.string.settings_bugreport_share,
                R.string.settings_bugreport_share_hint,
                R.string.settings_debug_journal_hint,
                R.string.settings_debug_log_delete,
                R.string.settings_debug_log_delete_message,
                R.string.settings_debug_log_delete_title,
                R.string.settings_debug_log_empty,
                R.string.settings_debug_log_file,
                R.string.settings_debug_log_view_hint,
                R.string.settings_debug_log_wrap,
                R.string.settings_debug_logging_enabled,
                R.string.settings_debug_logging_enabled_description,
                R.string.settings_debug_skip_mdns,
                R.string.settings_debug_skip_mdns_description,
                R.string.settings_section_debug,
            ),
            listOf("debug", "log", "bug report"),
        ),
        "AboutSection" to Entry(
            listOf(
                R.string.settings_copy_version,
                R.string.settings_fork_attribution,
                R.string.settings_fork_attribution_supporting,
                R.string.settings_scrcpy_server,
                R.string.settings_section_about,
                R.string.settings_support_label,
                R.string.settings_support_supporting,
                R.string.settings_support_value,
                R.string.settings_ui_about_app,
                R.string.settings_ui_open_repo_hint,
                R.string.settings_view_licenses,
                R.string.support_appeal_body,
                R.string.support_appeal_title,
                R.string.support_kofi,
                R.string.support_not_now,
                R.string.support_paypal,
            ),
            listOf("version", "licence", "license", "about"),
        ),
    )
}
