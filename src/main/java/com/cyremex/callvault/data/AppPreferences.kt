package com.cyremex.callvault.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.cyremex.callvault.transcription.TranscriptionLanguageChoice
import com.cyremex.callvault.transcription.cloud.CloudEndpoint
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.utils.AppLogger
import com.cyremex.callvault.utils.FILE_NAME_TEMPLATE_PRESETS
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's single settings store, over one SharedPreferences file. Every member reads or writes
 * one setting and falls back to its default when nothing is stored; a write is applied at once
 * (asynchronously to disk), so a new instance built right after sees it.
 *
 * Callers reach some settings both as a property and through a getter call
 * (`privilegedMode` and `getPrivilegedMode()`, `isVoipRecordingEnabled` and
 * `isVoipRecordingEnabled()`). The property keeps the JVM names `getX`/`isX`/`setX`, which the
 * `Is…Ref`/`Set…Ref` classes bind to; the call form is a plain function under another JVM name.
 *
 * The user-facing settings can be exported to JSON and read back ([toJson], [importJson]).
 * Folder grants, the privileged mode, consents and the app's own bookkeeping are not exported:
 * they belong to this install.
 */
class AppPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Every setting in declaration order; the exported ones make up the JSON backup. */
    private val settings = mutableListOf<Setting<*>>()

    init {
        // Every entry point (activity, services, receivers, workers) builds preferences first,
        // so this is where the logger learns its files dir and the logging switch.
        AppLogger.init(context)
    }

    // ── Theme and general ────────────────────────────────────────────────────

    /** The app theme; SYSTEM follows the device. */
    var themeMode: ThemeMode by keyed(KEY_THEME_MODE, DefaultsValue.THEME_MODE, { it.key }, ThemeMode::fromKey)

    var isDynamicColorEnabled: Boolean by bool(KEY_DYNAMIC_COLOR, true)

    var isShowToastsEnabled: Boolean by bool(KEY_SHOW_TOASTS, true)

    /** Buzz with the recording's events (standby, paused, resumed, saved). */
    var isVibrationEnabled: Boolean by bool(KEY_VIBRATION, true)

    /** Ask for the biometric or device credential when the app opens. */
    var isAppLockEnabled: Boolean by bool(KEY_APP_LOCK, false, exported = false)

    /** Screenshots and the recents thumbnail are blocked unless the user opts in. */
    var isAllowScreenshots: Boolean by bool(KEY_ALLOW_SCREENSHOTS, false)

    var isUpdateCheckEnabled: Boolean by bool(KEY_UPDATE_CHECK, true)

    /** When the background update check last ran (epoch ms), 0 before the first. */
    var lastUpdateCheckMillis: Long by long(KEY_LAST_UPDATE_CHECK, 0L, exported = false)

    /** The release tag of an available update, or null when none is known. */
    var availableUpdateTag: String? by nullableString(KEY_AVAILABLE_UPDATE_TAG, null, exported = false)

    /** Address of the release feed the update check asks; blank means no check is made. */
    var updateFeedUrl: String by string(KEY_UPDATE_FEED_URL, "")

    /** The app version whose "what's new" was last shown on Home, or null before any. */
    var whatsNewSeenVersion: String? by nullableString(KEY_WHATS_NEW_SEEN_VERSION, null, exported = false)

    var disclaimerAccepted: Boolean by bool(KEY_DISCLAIMER_ACCEPTED, false, exported = false)

    /** The key of the Home section shown last, or null before any was shown. */
    var lastHomeSectionKey: String? by nullableString(KEY_LAST_HOME_SECTION, null, exported = false)

    /** The Home section shown last, stored as its key; the Hub until one is stored. */
    var lastHomeSection: HomeSection
        get() = HomeSection.entries.firstOrNull { it.key == lastHomeSectionKey } ?: HomeSection.Hub
        set(value) { lastHomeSectionKey = value.key }

    /** The setup wizard has been finished (onboarding's last step). */
    var wizardCompleted: Boolean by bool(KEY_WIZARD_COMPLETED, false, exported = false)

    // ── Privileged mode and connection ──────────────────────────────────────

    /** Which back-end runs the recorder. */
    var privilegedMode: PrivilegedMode by keyed(
        KEY_PRIVILEGED_MODE,
        PrivilegedMode.STANDALONE,
        { it.name },
        { key -> PrivilegedMode.entries.firstOrNull { it.name == key } ?: PrivilegedMode.STANDALONE },
        exported = false,
    )

    /** Call form of [privilegedMode]. */
    @JvmName("privilegedModeNow")
    fun getPrivilegedMode(): PrivilegedMode = privilegedMode

    /** The master recording switch. */
    var recordingState: RecordingState by keyed(
        KEY_RECORDING_STATE,
        RecordingState.ACTIVE,
        { it.name },
        { key -> RecordingState.entries.firstOrNull { it.name == key } ?: RecordingState.ACTIVE },
        exported = false,
    )

    /** Keep a call's capture alive through a recorder restart (resilient recording). */
    var isHandoffPersistEnabled: Boolean by bool(KEY_HANDOFF_PERSIST, true)

    /** Keep recording possible without Wi-Fi through the loopback adb listener. */
    var isOfflineRecordingEnabled: Boolean by bool(KEY_OFFLINE_RECORDING, false)

    /** Call form of [isOfflineRecordingEnabled]. */
    @JvmName("isOfflineRecordingEnabledNow")
    fun isOfflineRecordingEnabled(): Boolean = isOfflineRecordingEnabled

    /** Turn Wireless debugging back on whenever it goes off. */
    var isWirelessDebuggingEnforced: Boolean by bool(KEY_WD_ENFORCED, false)

    /** Call form of [isWirelessDebuggingEnforced]. */
    @JvmName("isWirelessDebuggingEnforcedNow")
    fun isWirelessDebuggingEnforced(): Boolean = isWirelessDebuggingEnforced

    /** Never switch Wireless debugging off, not even when idle. */
    var isWirelessDebuggingNeverTurnOff: Boolean by bool(KEY_WD_NEVER_TURN_OFF, false)

    /** Approve the Wireless debugging network prompt automatically. */
    var isWifiNetworkAutoApproveEnabled: Boolean by bool(KEY_WD_AUTO_APPROVE, false)

    /** Keep the recorder server running between calls. */
    var isPersistentServerEnabled: Boolean by bool(KEY_PERSISTENT_SERVER, false, exported = false)

    /** Switch Wireless debugging off while the recorder is idle. */
    var isWdDisableWhenIdle: Boolean by bool(KEY_WD_DISABLE_WHEN_IDLE, false, exported = false)

    private var wdOffByUserStored: Boolean by bool(KEY_WD_OFF_BY_USER, false, exported = false)

    /** Whether the user switched Wireless debugging off themselves (so it is not forced back). */
    fun wasWirelessDebuggingTurnedOffByUser(): Boolean = wdOffByUserStored

    fun setWirelessDebuggingTurnedOffByUser(turnedOff: Boolean) {
        wdOffByUserStored = turnedOff
    }

    /** The adb connect port that last worked, or null before any did. */
    var lastAdbConnectPort: Int? by nullableInt(KEY_LAST_ADB_CONNECT_PORT, exported = false)

    // ── Debug ───────────────────────────────────────────────────────────────

    /** Write the debug log file (and show the ongoing notification). */
    var isLoggingEnabled: Boolean by bool(KEY_LOGGING, false, exported = false)

    /** Call form of [isLoggingEnabled]. */
    @JvmName("isLoggingEnabledNow")
    fun isLoggingEnabled(): Boolean = isLoggingEnabled

    /** Test switch: skip the last good port and mDNS and search the loopback ports. */
    var isDebugSkipMdnsConnect: Boolean by bool(KEY_DEBUG_SKIP_MDNS, false, exported = false)

    /** Call form of [isDebugSkipMdnsConnect]. */
    @JvmName("isDebugSkipMdnsConnectNow")
    fun isDebugSkipMdnsConnect(): Boolean = isDebugSkipMdnsConnect

    private var forceWifiRouteStored: Boolean by bool(KEY_DEBUG_FORCE_WIFI, false, exported = false)

    /** Test switch: route the adb connection over Wi-Fi even when loopback works. */
    fun isDebugForceWifiRoute(): Boolean = forceWifiRouteStored

    fun setDebugForceWifiRoute(enabled: Boolean) {
        forceWifiRouteStored = enabled
    }

    // ── Calls to record ─────────────────────────────────────────────────────

    var isCarrierRecordingEnabled: Boolean by bool(KEY_CARRIER_RECORDING, true)

    var isAutoRecordIncomingEnabled: Boolean by bool(KEY_AUTO_RECORD_INCOMING, true)

    var isAutoRecordOutgoingEnabled: Boolean by bool(KEY_AUTO_RECORD_OUTGOING, true)

    /** Start the recording when the call is answered rather than when it starts ringing or dialling. */
    var isRecordFromAnswerEnabled: Boolean by bool(KEY_RECORD_FROM_ANSWER, true)

    var isVoipRecordingEnabled: Boolean by bool(KEY_VOIP_RECORDING, false)

    /** Call form of [isVoipRecordingEnabled]. */
    @JvmName("isVoipRecordingEnabledNow")
    fun isVoipRecordingEnabled(): Boolean = isVoipRecordingEnabled

    /** Start a VoIP recording by itself when an app call begins. */
    var isVoipAutoStartEnabled: Boolean by bool(KEY_VOIP_AUTO_START, true)

    /** Apply the ignored-contacts rules to VoIP calls too. */
    var isVoipApplyIgnoredContactsEnabled: Boolean by bool(KEY_VOIP_APPLY_IGNORED, false)

    /** Packages of calling apps whose calls are not recorded. */
    var voipExcludedPackages: Set<String> by stringSet(KEY_VOIP_EXCLUDED_PACKAGES)

    /** What happens to a recording once the call ends. */
    var afterCallMode: AfterCallMode by keyed(KEY_AFTER_CALL_MODE, AfterCallMode.KEEP, { it.key }, AfterCallMode::fromKey)

    var afterCallAskStyle: AfterCallAskStyle by keyed(
        KEY_AFTER_CALL_ASK_STYLE,
        AfterCallAskStyle.NOTIFICATION,
        { it.key },
        AfterCallAskStyle::fromKey,
    )

    var afterCallUnanswered: AfterCallUnanswered by keyed(
        KEY_AFTER_CALL_UNANSWERED,
        AfterCallUnanswered.KEEP,
        { it.key },
        AfterCallUnanswered::fromKey,
    )

    // ── Calls to skip ───────────────────────────────────────────────────────

    var ignoreContactsModeIncoming: IgnoreContactsMode by keyed(
        KEY_IGNORE_CONTACTS_MODE_INCOMING,
        IgnoreContactsMode.NONE,
        { it.name },
        IgnoreContactsMode::fromName,
    )

    /** Call form of [ignoreContactsModeIncoming]. */
    @JvmName("ignoreContactsModeIncomingNow")
    fun getIgnoreContactsModeIncoming(): IgnoreContactsMode = ignoreContactsModeIncoming

    var ignoreContactsModeOutgoing: IgnoreContactsMode by keyed(
        KEY_IGNORE_CONTACTS_MODE_OUTGOING,
        IgnoreContactsMode.NONE,
        { it.name },
        IgnoreContactsMode::fromName,
    )

    /** Call form of [ignoreContactsModeOutgoing]. */
    @JvmName("ignoreContactsModeOutgoingNow")
    fun getIgnoreContactsModeOutgoing(): IgnoreContactsMode = ignoreContactsModeOutgoing

    private var ignoredIncomingStored: Set<String> by stringSet(KEY_IGNORED_CONTACTS_INCOMING)
    private var ignoredOutgoingStored: Set<String> by stringSet(KEY_IGNORED_CONTACTS_OUTGOING)
    private var recordOnlyIncomingStored: Set<String> by stringSet(KEY_RECORD_ONLY_CONTACTS_INCOMING)
    private var recordOnlyOutgoingStored: Set<String> by stringSet(KEY_RECORD_ONLY_CONTACTS_OUTGOING)

    /** The numbers whose incoming calls are not recorded (mode SELECTED). */
    fun getIgnoredContactsIncoming(): Set<String> = ignoredIncomingStored

    fun setIgnoredContactsIncoming(numbers: Set<String>) {
        ignoredIncomingStored = numbers
    }

    /** The numbers whose outgoing calls are not recorded (mode SELECTED). */
    fun getIgnoredContactsOutgoing(): Set<String> = ignoredOutgoingStored

    fun setIgnoredContactsOutgoing(numbers: Set<String>) {
        ignoredOutgoingStored = numbers
    }

    /** The only numbers whose incoming calls are recorded (mode ONLY_SELECTED). */
    fun getRecordOnlyContactsIncoming(): Set<String> = recordOnlyIncomingStored

    fun setRecordOnlyContactsIncoming(numbers: Set<String>) {
        recordOnlyIncomingStored = numbers
    }

    /** The only numbers whose outgoing calls are recorded (mode ONLY_SELECTED). */
    fun getRecordOnlyContactsOutgoing(): Set<String> = recordOnlyOutgoingStored

    fun setRecordOnlyContactsOutgoing(numbers: Set<String>) {
        recordOnlyOutgoingStored = numbers
    }

    var isIgnoreAnonymousIncomingEnabled: Boolean by bool(KEY_IGNORE_ANONYMOUS_INCOMING, false)

    var isIgnoreCrossCountryIncomingEnabled: Boolean by bool(KEY_IGNORE_CROSS_COUNTRY_INCOMING, false)

    var isIgnoreCrossCountryOutgoingEnabled: Boolean by bool(KEY_IGNORE_CROSS_COUNTRY_OUTGOING, false)

    /** Recordings shorter than this are discarded; 0 keeps everything. */
    var minDurationSeconds: Int by int(KEY_MIN_DURATION_SECONDS, 0)

    // ── Sound and names ─────────────────────────────────────────────────────

    /** The scrcpy audio source's CLI key. */
    var audioSource: String by string(KEY_AUDIO_SOURCE, DEFAULT_AUDIO_SOURCE)

    /** The scrcpy audio codec's CLI key. */
    var audioCodec: String by string(KEY_AUDIO_CODEC, DEFAULT_AUDIO_CODEC)

    /** Mono bit rate in bits per second. */
    var audioBitRate: Int by int(KEY_AUDIO_BIT_RATE, DEFAULT_AUDIO_BIT_RATE)

    var recordStereo: Boolean by bool(KEY_RECORD_STEREO, false)

    /** The `{tag}` template new recordings are named by. */
    var fileNameTemplate: String by string(KEY_FILE_NAME_TEMPLATE, FILE_NAME_TEMPLATE_PRESETS.first().template)

    /** Call form of [fileNameTemplate]. */
    @JvmName("fileNameTemplateNow")
    fun getFileNameTemplate(): String = fileNameTemplate

    private var showSimLabelStored: Boolean by bool(KEY_SHOW_SIM_LABEL, false)

    /** Show which SIM a call came through beside it in the library. */
    fun isShowSimLabelEnabled(): Boolean = showSimLabelStored

    fun setShowSimLabelEnabled(enabled: Boolean) {
        showSimLabelStored = enabled
    }

    // ── Save and sync ───────────────────────────────────────────────────────

    var storageTarget: StorageTarget by keyed(KEY_STORAGE_TARGET, StorageTarget.LOCAL, { it.key }, StorageTarget::fromKey)

    /** The SAF tree the recordings are saved in, or null before one was picked. */
    var recordingFolderUri: Uri? by uri(KEY_RECORDING_FOLDER_URI)

    /** Call form of [recordingFolderUri]. */
    @JvmName("recordingFolderUriNow")
    fun getRecordingFolderUri(): Uri? = recordingFolderUri

    /** Call form of the [recordingFolderUri] setter. */
    @JvmName("recordingFolderUriSet")
    fun setRecordingFolderUri(uri: Uri?) {
        recordingFolderUri = uri
    }

    /** The SAF tree recordings are copied to for Drive, or null. */
    var driveFolderUri: Uri? by uri(KEY_DRIVE_FOLDER_URI)

    /** Call form of [driveFolderUri]. */
    @JvmName("driveFolderUriNow")
    fun getDriveFolderUri(): Uri? = driveFolderUri

    var syncScheduleMode: SyncScheduleMode by keyed(
        KEY_SYNC_SCHEDULE_MODE,
        SyncScheduleMode.IMMEDIATE,
        { it.key },
        SyncScheduleMode::fromKey,
    )

    var syncTimeHour: Int by int(KEY_SYNC_TIME_HOUR, 2)

    var syncTimeMinute: Int by int(KEY_SYNC_TIME_MINUTE, 0)

    /** A [Calendar] day-of-week value (Calendar.SUNDAY = 1). */
    var syncDayOfWeek: Int by int(KEY_SYNC_DAY_OF_WEEK, Calendar.MONDAY)

    /** Keep recordings out of gallery and music apps with a `.nomedia` file. */
    var isHideRecordingsEnabled: Boolean by bool(KEY_HIDE_RECORDINGS, false)

    /** Whether the app made the `.nomedia` file (and so may remove it again). */
    var isNomediaCreatedByUs: Boolean by bool(KEY_NOMEDIA_CREATED_BY_US, false, exported = false)

    /** Call form of the [isNomediaCreatedByUs] setter. */
    @JvmName("nomediaCreatedByUsSet")
    fun setNomediaCreatedByUs(createdByUs: Boolean) {
        isNomediaCreatedByUs = createdByUs
    }

    /** Write a details file beside each recording. */
    var isWriteMetadataFileEnabled: Boolean by bool(KEY_WRITE_METADATA_FILE, false)

    /** Write a transcript text file beside each transcribed recording. */
    var isWriteTranscriptSidecarEnabled: Boolean by bool(KEY_WRITE_TRANSCRIPT_SIDECAR, false)

    // ── Cleaning up ─────────────────────────────────────────────────────────

    /** One retention period for both places while true. */
    var isRetentionLinked: Boolean by bool(KEY_RETENTION_LINKED, true)

    /** Days local recordings are kept; 0 keeps them forever. */
    var retentionLocalDays: Int by int(KEY_RETENTION_LOCAL_DAYS, 0)

    /** Days Drive copies are kept; 0 keeps them forever. */
    var retentionDriveDays: Int by int(KEY_RETENTION_DRIVE_DAYS, 0)

    var retentionTimeHour: Int by int(KEY_RETENTION_TIME_HOUR, 3)

    var retentionTimeMinute: Int by int(KEY_RETENTION_TIME_MINUTE, 0)

    /** Most bytes the local recordings may take; 0 means no cap. */
    var storageCapBytes: Long by long(KEY_STORAGE_CAP_BYTES, 0L)

    /** Keep the parts after merging calls into one recording. */
    var isKeepOriginalsAfterMerge: Boolean by bool(KEY_KEEP_ORIGINALS_AFTER_MERGE, true)

    // ── Transcription ───────────────────────────────────────────────────────

    /** The on-device model's id (see TranscriptionModel); unknown ids fall back to the default model. */
    var transcriptionModelId: String by string(KEY_TRANSCRIPTION_MODEL_ID, DEFAULT_TRANSCRIPTION_MODEL_ID)

    /** The language code transcripts are written in, or null to detect it. */
    var transcriptionLanguage: String? by nullableString(
        KEY_TRANSCRIPTION_LANGUAGE,
        DefaultsValue.TRANSCRIPTION_LANGUAGE,
        nullMarker = TranscriptionLanguageChoice.AUTO,
    )

    var transcriptionMode: TranscriptionMode by keyed(
        KEY_TRANSCRIPTION_MODE,
        TranscriptionMode.MANUAL,
        { it.key },
        TranscriptionMode::fromKey,
    )

    /** Where recordings are transcribed: on the device or a cloud service. */
    var transcriptionService: TranscriptionService by keyed(
        KEY_TRANSCRIPTION_SERVICE,
        TranscriptionService.DEFAULT,
        { it.key },
        TranscriptionService::fromKey,
    )

    /** The time of day the AUTOMATIC batch runs. */
    var transcriptionHour: Int by int(KEY_TRANSCRIPTION_HOUR, 3)

    var transcriptionMinute: Int by int(KEY_TRANSCRIPTION_MINUTE, 0)

    var transcriptionRequiresCharging: Boolean by bool(KEY_TRANSCRIPTION_REQUIRES_CHARGING, true)

    /** Most recordings one AUTOMATIC batch transcribes; 0 means no limit. */
    var transcriptionBatchLimit: Int by int(KEY_TRANSCRIPTION_BATCH_LIMIT, 25)

    /** Ask for the language each time a transcription is started by hand. */
    var transcriptionAskLanguage: Boolean by bool(KEY_TRANSCRIPTION_ASK_LANGUAGE, false)

    /** Show the time estimate and ask before a run starts. */
    var transcriptionConfirmBeforeRun: Boolean by bool(KEY_TRANSCRIPTION_CONFIRM_BEFORE_RUN, true)

    /** Let cloud uploads use mobile data. */
    var transcriptionCloudMobileData: Boolean by bool(KEY_TRANSCRIPTION_CLOUD_MOBILE_DATA, false)

    var transcriptionCustomBaseUrl: String by string(KEY_TRANSCRIPTION_CUSTOM_BASE_URL, "")

    var transcriptionCustomModel: String by string(KEY_TRANSCRIPTION_CUSTOM_MODEL, "")

    /** The cloud services the user agreed to send audio to, by key. */
    private var cloudConsentsStored: Set<String> by stringSet(KEY_CLOUD_CONSENTS, exported = false)

    fun hasCloudConsent(service: TranscriptionService): Boolean = service.key in cloudConsentsStored

    fun recordCloudConsent(service: TranscriptionService) {
        cloudConsentsStored = cloudConsentsStored + service.key
    }

    /** The endpoint [service] sends to: its preset, or the custom URL and model (null while incomplete). */
    fun getCloudEndpoint(service: TranscriptionService): CloudEndpoint? =
        CloudEndpoint.resolve(service, transcriptionCustomBaseUrl, transcriptionCustomModel)

    /** Whether a run of the model [modelId] has been measured on this device. */
    fun hasMeasuredRun(modelId: String): Boolean = prefs.contains(KEY_RUN_RTF_PREFIX + modelId)

    /**
     * The measured real-time factor of the model [modelId] on this device, or null before a run
     * of it was measured (see getRunCost in the transcription package).
     */
    fun measuredRtf(modelId: String): Double? =
        if (prefs.contains(KEY_RUN_RTF_PREFIX + modelId)) prefs.getFloat(KEY_RUN_RTF_PREFIX + modelId, 0f).toDouble() else null

    /** The measured model-load time of [modelId] in ms, or null before one was measured. */
    fun measuredLoadMs(modelId: String): Long? =
        if (prefs.contains(KEY_RUN_LOAD_MS_PREFIX + modelId)) prefs.getLong(KEY_RUN_LOAD_MS_PREFIX + modelId, 0L) else null

    // ── Summaries ───────────────────────────────────────────────────────────

    /** The language summaries are written in, or null to follow the transcript. */
    var summaryLanguage: String? by nullableString(KEY_SUMMARY_LANGUAGE, null)

    /** Show the device-requirements dialog before a summary runs. */
    var summaryConfirmRequirements: Boolean by bool(KEY_SUMMARY_CONFIRM_REQUIREMENTS, true)

    /** Call form of [summaryConfirmRequirements]. */
    @JvmName("summaryConfirmRequirementsNow")
    fun getSummaryConfirmRequirements(): Boolean = summaryConfirmRequirements

    /** Call form of the [summaryConfirmRequirements] setter. */
    @JvmName("summaryConfirmRequirementsSet")
    fun setSummaryConfirmRequirements(confirm: Boolean) {
        summaryConfirmRequirements = confirm
    }

    // ── Export and import ───────────────────────────────────────────────────

    /**
     * The exported settings as a JSON object: a format marker plus every exported setting under
     * its preference key. Settings still at their default are written too, so importing the file
     * reproduces this state.
     */
    fun toJson(): String {
        val values = JSONObject()
        settings.filter { it.exported }.forEach { setting -> values.put(setting.key, setting.toJsonValue()) }
        return JSONObject()
            .put(JSON_FORMAT, JSON_FORMAT_NAME)
            .put(JSON_VERSION, JSON_VERSION_CURRENT)
            .put(JSON_SETTINGS, values)
            .toString(2)
    }

    /**
     * Replaces the exported settings with those in [json] (made by [toJson]). Keys this version
     * does not export, and values of the wrong type, are skipped. Returns how many settings were
     * applied, or -1 when [json] is not a settings backup (nothing is changed then).
     */
    fun importJson(json: String): Int {
        val values = try {
            val root = JSONObject(json)
            if (root.optString(JSON_FORMAT) != JSON_FORMAT_NAME) return -1
            root.getJSONObject(JSON_SETTINGS)
        } catch (e: JSONException) {
            AppLogger.w(TAG, "Settings import is not a settings backup: ${e.message}")
            return -1
        }
        val editor = prefs.edit()
        var applied = 0
        settings.filter { it.exported && values.has(it.key) }.forEach { setting ->
            if (setting.putJsonValue(editor, values.opt(setting.key))) {
                applied++
            } else {
                AppLogger.w(TAG, "Settings import skipped '${setting.key}': wrong type")
            }
        }
        editor.apply()
        AppLogger.i(TAG, "Imported $applied setting(s)")
        return applied
    }

    // ── Nested types ────────────────────────────────────────────────────────

    /** The app theme. */
    enum class ThemeMode(val key: String) {
        SYSTEM("system"),
        LIGHT("light"),
        DARK("dark");

        companion object {
            fun fromKey(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: DefaultsValue.THEME_MODE
        }
    }

    /** Which contacts' calls a direction skips (or, for ONLY_SELECTED, keeps). */
    enum class IgnoreContactsMode {
        /** Every call is recorded. */
        NONE,

        /** Calls with anyone in the contacts are skipped. */
        ALL,

        /** Calls with the selected numbers are skipped. */
        SELECTED,

        /** Only calls with the selected numbers are recorded. */
        ONLY_SELECTED;

        companion object {
            fun fromName(name: String?): IgnoreContactsMode = entries.firstOrNull { it.name == name } ?: NONE
        }
    }

    /** What happens to a recording when the call ends. */
    enum class AfterCallMode(val key: String) {
        /** The recording is kept. */
        KEEP("keep"),

        /** The user is asked whether to keep it. */
        ASK("ask");

        companion object {
            fun fromKey(key: String?): AfterCallMode = entries.firstOrNull { it.key == key } ?: KEEP
        }
    }

    /** How the after-call question is asked. */
    enum class AfterCallAskStyle(val key: String) {
        NOTIFICATION("notification"),
        POPUP("popup");

        companion object {
            fun fromKey(key: String?): AfterCallAskStyle = entries.firstOrNull { it.key == key } ?: NOTIFICATION
        }
    }

    /** What happens to a question about an unanswered call left open. */
    enum class AfterCallUnanswered(val key: String) {
        KEEP("keep"),
        DELETE_AFTER_24H("delete_after_24h");

        companion object {
            fun fromKey(key: String?): AfterCallUnanswered = entries.firstOrNull { it.key == key } ?: KEEP
        }
    }

    /** Defaults that screens compare against. */
    object DefaultsValue {
        val THEME_MODE: ThemeMode = ThemeMode.SYSTEM
        const val TRANSCRIPTION_LANGUAGE: String = "en"
    }

    // ── Storage helpers ─────────────────────────────────────────────────────

    /**
     * One stored setting: its key, whether it is part of the JSON backup, how it is read and
     * written, and how its value goes to and comes from JSON.
     */
    private abstract inner class Setting<T>(val key: String, val exported: Boolean) : ReadWriteProperty<Any?, T> {
        init {
            settings += this
        }

        abstract fun read(): T

        abstract fun write(value: T)

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = read()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = write(value)

        /** The current value as JSON ([JSONObject.NULL] for a null). */
        open fun toJsonValue(): Any = read() ?: JSONObject.NULL

        /** Puts a JSON [value] into [editor]; false when it has the wrong type. */
        abstract fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean
    }

    private inner class BoolSetting(key: String, private val default: Boolean, exported: Boolean) :
        Setting<Boolean>(key, exported) {
        override fun read(): Boolean = prefs.getBoolean(key, default)
        override fun write(value: Boolean) = prefs.edit().putBoolean(key, value).apply()
        override fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean {
            if (value !is Boolean) return false
            editor.putBoolean(key, value)
            return true
        }
    }

    private inner class IntSetting(key: String, private val default: Int, exported: Boolean) :
        Setting<Int>(key, exported) {
        override fun read(): Int = prefs.getInt(key, default)
        override fun write(value: Int) = prefs.edit().putInt(key, value).apply()
        override fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean {
            val whole = wholeInt(value) ?: return false
            editor.putInt(key, whole)
            return true
        }
    }

    /** An Int that may be unset; null removes it. */
    private inner class NullableIntSetting(key: String, exported: Boolean) : Setting<Int?>(key, exported) {
        override fun read(): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null
        override fun write(value: Int?) =
            prefs.edit().apply { if (value == null) remove(key) else putInt(key, value) }.apply()
        override fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean {
            if (value == null || value == JSONObject.NULL) {
                editor.remove(key)
                return true
            }
            val whole = wholeInt(value) ?: return false
            editor.putInt(key, whole)
            return true
        }
    }

    private inner class LongSetting(key: String, private val default: Long, exported: Boolean) :
        Setting<Long>(key, exported) {
        override fun read(): Long = prefs.getLong(key, default)
        override fun write(value: Long) = prefs.edit().putLong(key, value).apply()
        override fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean {
            if (value !is Int && value !is Long) return false
            editor.putLong(key, (value as Number).toLong())
            return true
        }
    }

    private inner class StringSetting(key: String, private val default: String, exported: Boolean) :
        Setting<String>(key, exported) {
        override fun read(): String = prefs.getString(key, null) ?: default
        override fun write(value: String) = prefs.edit().putString(key, value).apply()
        override fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean {
            if (value !is String) return false
            editor.putString(key, value)
            return true
        }
    }

    /**
     * A String that may be null. SharedPreferences drops a key written as null, which would read
     * back as [default]; so where the default is not null a null is stored as [nullMarker].
     */
    private inner class NullableStringSetting(
        key: String,
        private val default: String?,
        private val nullMarker: String?,
        exported: Boolean,
    ) : Setting<String?>(key, exported) {
        override fun read(): String? =
            if (!prefs.contains(key)) default else prefs.getString(key, null)?.takeIf { it != nullMarker }
        override fun write(value: String?) = prefs.edit().putString(key, value ?: nullMarker).apply()
        override fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean {
            when {
                value == null || value == JSONObject.NULL -> editor.putString(key, nullMarker)
                value is String -> editor.putString(key, value)
                else -> return false
            }
            return true
        }
    }

    private inner class StringSetSetting(key: String, exported: Boolean) : Setting<Set<String>>(key, exported) {
        // A copy: the set SharedPreferences hands out must not be changed or kept.
        override fun read(): Set<String> = prefs.getStringSet(key, null)?.toSet() ?: emptySet()
        override fun write(value: Set<String>) = prefs.edit().putStringSet(key, HashSet(value)).apply()
        override fun toJsonValue(): Any = JSONArray(read().sorted())
        override fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean {
            if (value !is JSONArray) return false
            val items = (0 until value.length()).map { value.opt(it) }
            if (items.any { it !is String }) return false
            editor.putStringSet(key, items.mapTo(HashSet()) { it as String })
            return true
        }
    }

    /** A value stored as a string key (the enums); an unknown key reads back as [fromKey]'s fallback. */
    private inner class KeyedSetting<T : Any>(
        key: String,
        private val default: T,
        private val toKey: (T) -> String,
        private val fromKey: (String?) -> T,
        exported: Boolean,
    ) : Setting<T>(key, exported) {
        override fun read(): T = prefs.getString(key, null)?.let(fromKey) ?: default
        override fun write(value: T) = prefs.edit().putString(key, toKey(value)).apply()
        override fun toJsonValue(): Any = toKey(read())
        override fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean {
            if (value !is String) return false
            editor.putString(key, value)
            return true
        }
    }

    /** A folder grant, stored as its string form; never exported, since grants belong to this install. */
    private inner class UriSetting(key: String) : Setting<Uri?>(key, exported = false) {
        override fun read(): Uri? = prefs.getString(key, null)?.takeIf { it.isNotEmpty() }?.let(Uri::parse)
        override fun write(value: Uri?) =
            prefs.edit().apply { if (value == null) remove(key) else putString(key, value.toString()) }.apply()
        override fun putJsonValue(editor: SharedPreferences.Editor, value: Any?): Boolean = false
    }

    /** A JSON number that is a whole Int (JSON numbers arrive as Integer, Long or Double). */
    private fun wholeInt(value: Any?): Int? =
        (value as? Number)?.takeIf { it.toDouble() == it.toInt().toDouble() }?.toInt()

    private fun bool(key: String, default: Boolean, exported: Boolean = true) = BoolSetting(key, default, exported)
    private fun int(key: String, default: Int, exported: Boolean = true) = IntSetting(key, default, exported)
    private fun nullableInt(key: String, exported: Boolean = true) = NullableIntSetting(key, exported)
    private fun long(key: String, default: Long, exported: Boolean = true) = LongSetting(key, default, exported)
    private fun string(key: String, default: String) = StringSetting(key, default, exported = true)
    private fun nullableString(key: String, default: String?, nullMarker: String? = null, exported: Boolean = true) =
        NullableStringSetting(key, default, nullMarker, exported)
    private fun stringSet(key: String, exported: Boolean = true) = StringSetSetting(key, exported)
    private fun uri(key: String) = UriSetting(key)
    private fun <T : Any> keyed(
        key: String,
        default: T,
        toKey: (T) -> String,
        fromKey: (String?) -> T,
        exported: Boolean = true,
    ) = KeyedSetting(key, default, toKey, fromKey, exported)

    internal companion object {
        private const val TAG = "CV:AppPreferences"
        /** The SharedPreferences file the settings live in. */
        internal const val PREFS_NAME = "callvault_settings"

        private const val JSON_FORMAT = "format"
        private const val JSON_FORMAT_NAME = "callvault-settings"
        private const val JSON_VERSION = "version"
        private const val JSON_VERSION_CURRENT = 1
        private const val JSON_SETTINGS = "settings"

        private const val DEFAULT_AUDIO_SOURCE = "voice-call"
        private const val DEFAULT_AUDIO_CODEC = "opus"
        private const val DEFAULT_AUDIO_BIT_RATE = 24_000

        /** TranscriptionModel.DEFAULT's id, kept as text so an unknown stored id still reads back. */
        private const val DEFAULT_TRANSCRIPTION_MODEL_ID = "large-v3-turbo-q8_0"

        // Keys of the settings screen's groups (SettingsGroups.settingKeysOf) are used as they are.
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_DYNAMIC_COLOR = "dynamic_color"
        private const val KEY_SHOW_TOASTS = "show_toasts"
        private const val KEY_VIBRATION = "vibration_enabled"
        private const val KEY_APP_LOCK = "app_lock_enabled"
        private const val KEY_ALLOW_SCREENSHOTS = "allow_screenshots"
        private const val KEY_UPDATE_CHECK = "update_check_enabled"
        private const val KEY_LAST_UPDATE_CHECK = "last_update_check_millis"
        private const val KEY_AVAILABLE_UPDATE_TAG = "available_update_tag"
        private const val KEY_UPDATE_FEED_URL = "update_feed_url"
        private const val KEY_WHATS_NEW_SEEN_VERSION = "whats_new_seen_version"
        private const val KEY_DISCLAIMER_ACCEPTED = "disclaimer_accepted"
        private const val KEY_LAST_HOME_SECTION = "last_home_section"
        private const val KEY_WIZARD_COMPLETED = "wizard_completed"
        private const val KEY_PRIVILEGED_MODE = "privileged_mode"
        private const val KEY_RECORDING_STATE = "recording_state"
        private const val KEY_HANDOFF_PERSIST = "handoff_persist"
        private const val KEY_OFFLINE_RECORDING = "offline_recording"
        private const val KEY_WD_ENFORCED = "wd_enforced"
        private const val KEY_WD_NEVER_TURN_OFF = "wd_never_turn_off"
        private const val KEY_WD_AUTO_APPROVE = "wd_auto_approve_network"
        private const val KEY_PERSISTENT_SERVER = "persistent_server"
        private const val KEY_WD_DISABLE_WHEN_IDLE = "wd_disable_when_idle"
        private const val KEY_WD_OFF_BY_USER = "wd_turned_off_by_user"
        private const val KEY_LAST_ADB_CONNECT_PORT = "last_adb_connect_port"
        private const val KEY_LOGGING = "logging_enabled"
        private const val KEY_DEBUG_SKIP_MDNS = "debug_skip_mdns_connect"
        private const val KEY_DEBUG_FORCE_WIFI = "debug_force_wifi_route"
        private const val KEY_CARRIER_RECORDING = "carrier_recording_enabled"
        private const val KEY_AUTO_RECORD_INCOMING = "auto_record_incoming"
        private const val KEY_AUTO_RECORD_OUTGOING = "auto_record_outgoing"
        private const val KEY_RECORD_FROM_ANSWER = "record_from_answer"
        private const val KEY_VOIP_RECORDING = "voip_recording_enabled"
        private const val KEY_VOIP_AUTO_START = "voip_auto_start"
        private const val KEY_VOIP_APPLY_IGNORED = "voip_apply_ignored_contacts"
        private const val KEY_VOIP_EXCLUDED_PACKAGES = "voip_excluded_packages"
        private const val KEY_AFTER_CALL_MODE = "after_call_mode"
        private const val KEY_AFTER_CALL_ASK_STYLE = "after_call_ask_style"
        private const val KEY_AFTER_CALL_UNANSWERED = "after_call_unanswered"
        private const val KEY_IGNORE_CONTACTS_MODE_INCOMING = "ignore_contacts_mode_incoming"
        private const val KEY_IGNORE_CONTACTS_MODE_OUTGOING = "ignore_contacts_mode_outgoing"
        private const val KEY_IGNORED_CONTACTS_INCOMING = "ignored_contacts_incoming"
        private const val KEY_IGNORED_CONTACTS_OUTGOING = "ignored_contacts_outgoing"
        private const val KEY_RECORD_ONLY_CONTACTS_INCOMING = "record_only_contacts_incoming"
        private const val KEY_RECORD_ONLY_CONTACTS_OUTGOING = "record_only_contacts_outgoing"
        private const val KEY_IGNORE_ANONYMOUS_INCOMING = "ignore_anonymous_incoming"
        private const val KEY_IGNORE_CROSS_COUNTRY_INCOMING = "ignore_cross_country_incoming"
        private const val KEY_IGNORE_CROSS_COUNTRY_OUTGOING = "ignore_cross_country_outgoing"
        private const val KEY_MIN_DURATION_SECONDS = "min_duration_seconds"
        private const val KEY_AUDIO_SOURCE = "audio_source"
        private const val KEY_AUDIO_CODEC = "audio_codec"
        private const val KEY_AUDIO_BIT_RATE = "audio_bitrate"
        private const val KEY_RECORD_STEREO = "record_stereo"
        private const val KEY_FILE_NAME_TEMPLATE = "file_name_template"
        private const val KEY_SHOW_SIM_LABEL = "show_sim_label"
        private const val KEY_STORAGE_TARGET = "storage_target"
        private const val KEY_RECORDING_FOLDER_URI = "recording_folder_uri"
        private const val KEY_DRIVE_FOLDER_URI = "drive_folder_uri"
        private const val KEY_SYNC_SCHEDULE_MODE = "sync_schedule_mode"
        private const val KEY_SYNC_TIME_HOUR = "sync_time_hour"
        private const val KEY_SYNC_TIME_MINUTE = "sync_time_minute"
        private const val KEY_SYNC_DAY_OF_WEEK = "sync_day_of_week"
        private const val KEY_HIDE_RECORDINGS = "hide_recordings"
        private const val KEY_NOMEDIA_CREATED_BY_US = "nomedia_created_by_us"
        private const val KEY_WRITE_METADATA_FILE = "write_metadata_file"
        private const val KEY_WRITE_TRANSCRIPT_SIDECAR = "write_transcript_sidecar"
        private const val KEY_RETENTION_LINKED = "retention_linked"
        private const val KEY_RETENTION_LOCAL_DAYS = "retention_local_days"
        private const val KEY_RETENTION_DRIVE_DAYS = "retention_drive_days"
        private const val KEY_RETENTION_TIME_HOUR = "retention_time_hour"
        private const val KEY_RETENTION_TIME_MINUTE = "retention_time_minute"
        private const val KEY_STORAGE_CAP_BYTES = "storage_cap_bytes"
        private const val KEY_KEEP_ORIGINALS_AFTER_MERGE = "keep_originals_after_merge"
        private const val KEY_TRANSCRIPTION_MODEL_ID = "transcription_model_id"
        private const val KEY_TRANSCRIPTION_LANGUAGE = "transcription_language"
        private const val KEY_TRANSCRIPTION_MODE = "transcription_mode"
        private const val KEY_TRANSCRIPTION_SERVICE = "transcription_service"
        private const val KEY_TRANSCRIPTION_HOUR = "transcription_hour"
        private const val KEY_TRANSCRIPTION_MINUTE = "transcription_minute"
        private const val KEY_TRANSCRIPTION_REQUIRES_CHARGING = "transcription_requires_charging"
        private const val KEY_TRANSCRIPTION_BATCH_LIMIT = "transcription_batch_limit"
        private const val KEY_TRANSCRIPTION_ASK_LANGUAGE = "transcription_ask_language"
        private const val KEY_TRANSCRIPTION_CONFIRM_BEFORE_RUN = "transcription_confirm_before_run"
        private const val KEY_TRANSCRIPTION_CLOUD_MOBILE_DATA = "transcription_cloud_mobile_data"
        private const val KEY_TRANSCRIPTION_CUSTOM_BASE_URL = "transcription_custom_base_url"
        private const val KEY_TRANSCRIPTION_CUSTOM_MODEL = "transcription_custom_model"
        private const val KEY_CLOUD_CONSENTS = "cloud_consents"
        private const val KEY_RUN_RTF_PREFIX = "run_rtf_"
        private const val KEY_RUN_LOAD_MS_PREFIX = "run_load_ms_"
        private const val KEY_SUMMARY_LANGUAGE = "summary_language"
        private const val KEY_SUMMARY_CONFIRM_REQUIREMENTS = "summary_confirm_requirements"
    }
}
