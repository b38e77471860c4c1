/*
 * Builds the settings rows for the after-call feature: the mode (keep or ask), how the question is
 * shown (notification or popup), and what happens to unanswered calls. Each row seeds a local
 * Compose state from AppPreferences once and writes back when the user picks an option. Picking
 * Ask or Popup does not save anything right away. The choice goes through a remembered enabler
 * that commits it only once notifications or the overlay can be used. Until then a hint is shown,
 * and a check on each resume lets the choice go through after the user returns from system
 * settings.
 */
package com.cyremex.callvault.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.services.recording.aftercall.AfterCallNotifier
import com.cyremex.callvault.services.recording.aftercall.AfterCallSettings
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OptionItem
import com.cyremex.callvault.ui.common.rememberResumeCount
import com.cyremex.callvault.utils.AppLogger

/**
 * Log tag for the warning written when a system settings screen cannot be opened.
 */
private const val TAG = "CV:AfterCallSettings"

/**
 * Turns the "Ask" after-call mode on once notifications can be used. [request] asks for the
 * notification permission (Android 13+) or opens the notification settings; [cancel] drops a pending
 * request; [isWaiting] is true while a request is pending.
 */
internal class AfterCallAskEnabler(val request: () -> Unit, val cancel: () -> Unit, val isWaiting: Boolean)

/**
 * Remembers an [AfterCallAskEnabler] that calls [onAllowed] as soon as the after-call question can be
 * shown, either right away, after the permission prompt, or when the user comes back from the settings.
 */
@Composable
internal fun rememberAfterCallAskEnabler(onAllowed: () -> Unit): AfterCallAskEnabler {
    val context = LocalContext.current
    /**
     * Set to true only when a request cannot succeed at once, and cleared by success or cancel.
     * The permission callback and the resume effect both check it, so onAllowed never fires for a
     * request that was cancelled or never made.
     */
    val waiting = remember { mutableStateOf(false) }
    val launch =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The granted flag from the prompt is ignored and canAsk is checked again. If it is
            // still false, the user is sent to the settings screen with waiting left true, so the
            // resume check can finish the request later.
            if (waiting.value) {
                if (AfterCallNotifier.canAsk(context)) {
                    waiting.value = false
                    onAllowed()
                } else {
                    openNotificationSettings(context)
                }
            }
        }
    val resumeCount = rememberResumeCount()
    // Re-check on every resume, e.g. after coming back from the notification settings.
    LaunchedEffect(resumeCount) {
        if (waiting.value && AfterCallNotifier.canAsk(context)) {
            waiting.value = false
            onAllowed()
        }
    }
    /**
     * Example: on Android 12 with notifications blocked, waiting becomes true and settings open.
     * When the user enables notifications and returns, the resume effect calls onAllowed. If
     * canAsk is already true, onAllowed runs at once and waiting is never set.
     */
    val request = {
        when {
            AfterCallNotifier.canAsk(context) -> onAllowed()
            else -> {
                waiting.value = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    launch.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    openNotificationSettings(context)
                }
            }
        }
    }
    /**
     * Reading waiting.value here makes the caller recompose when the flag changes. isWaiting is a
     * snapshot taken at that composition.
     */
    return AfterCallAskEnabler(request = request, cancel = { waiting.value = false }, isWaiting = waiting.value)
}

/** Opens the after-call question channel's settings when notifications are enabled; otherwise the
 *  app's own notification page. */
private fun openNotificationSettings(context: Context) {
    // areNotificationsEnabled is the app-wide switch. While it is off, a single channel's page
    // cannot turn the question on, so the app's page is opened instead.
    val channelSettings = NotificationManagerCompat.from(context).areNotificationsEnabled()
    val intent = if (channelSettings) {
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_CHANNEL_ID, "after_call_question")
    } else {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
    }
    // startActivity can throw when no activity handles the intent. The failure is only logged, and
    // any pending request keeps waiting. FLAG_ACTIVITY_NEW_TASK allows starting from a context
    // that is not an Activity.
    runCatching {
        context.startActivity(
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
        .onFailure { AppLogger.w(TAG, "Could not open the notification settings: ${it.message}") }
}

/**
 * Dropdown for the after-call mode. onAskChange receives true exactly when ASK has been committed,
 * and false when KEEP is picked.
 */
@Composable
fun AfterCallModeRow(onAskChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    // Seeded from preferences on first composition only, then updated by selectMode.
    var mode by remember { mutableStateOf(preferences.afterCallMode) }
    // Persists through AfterCallSettings.setMode first, then updates the shown state, then
    // notifies the caller.
    val selectMode = { picked: AppPreferences.AfterCallMode ->
        AfterCallSettings.setMode(context, picked)
        mode = picked
        onAskChange(picked == AppPreferences.AfterCallMode.ASK)
    }
    // Ask is only enabled once notifications, which carry the question, can be shown.
    val ensureNotificationsThenAsk = rememberAfterCallAskEnabler { selectMode(AppPreferences.AfterCallMode.ASK) }
    val options = listOf(
        OptionItem(AppPreferences.AfterCallMode.KEEP.key, stringResource(R.string.settings_after_call_mode_keep)),
        OptionItem(AppPreferences.AfterCallMode.ASK.key, stringResource(R.string.settings_after_call_mode_ask)),
    )
    val summary = listOf(
        R.string.settings_after_call_mode_keep to R.string.settings_after_call_mode_keep_desc,
        R.string.settings_after_call_mode_ask to R.string.settings_after_call_mode_ask_desc,
    ).map { (title, description) -> "${stringResource(title)}: ${stringResource(description)}" }.joinToString("\n\n")
    DropdownRow {
        WithInfo(stringResource(R.string.settings_after_call_mode_label), summary) {
            M3DropdownField(
                label = stringResource(R.string.settings_after_call_mode_label),
                selected = options.first { it.key == mode.key },
                options = options,
                onSelect = { picked ->
                    when (AppPreferences.AfterCallMode.fromKey(picked.key)) {
                        // ASK is committed only through the enabler's onAllowed path, never
                        // directly here.
                        AppPreferences.AfterCallMode.ASK -> ensureNotificationsThenAsk.request()
                        AppPreferences.AfterCallMode.KEEP -> {
                            // The request is cancelled before KEEP is saved, so a later permission
                            // result or resume cannot switch the mode back to ASK.
                            ensureNotificationsThenAsk.cancel()
                            selectMode(AppPreferences.AfterCallMode.KEEP)
                        }
                    }
                },
            )
        }
    }
    // Shown while a request is pending and ASK has not yet been committed.
    if (ensureNotificationsThenAsk.isWaiting && mode != AppPreferences.AfterCallMode.ASK) {
        SettingsHint(stringResource(R.string.settings_after_call_needs_notifications))
    }
}

/**
 * Dropdown for how the after-call question is shown. POPUP depends on the overlay permission, with
 * the same deferred commit as the mode row.
 */
@Composable
fun AfterCallAskStyleRow() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var style by remember { mutableStateOf(preferences.afterCallAskStyle) }
    // Keeps the stored choice, which can differ from what the dropdown shows when the overlay
    // permission is missing.
    val statedStyle = style
    val hasOverlay = rememberPopUpPermissionRequest(onAllowed = {
        preferences.afterCallAskStyle = AppPreferences.AfterCallAskStyle.POPUP
        style = AppPreferences.AfterCallAskStyle.POPUP
    })
    // POPUP is shown only while the overlay permission is actually granted.
    val shownStyle = if (statedStyle == AppPreferences.AfterCallAskStyle.POPUP && hasOverlay.isGranted) {
        AppPreferences.AfterCallAskStyle.POPUP
    } else {
        AppPreferences.AfterCallAskStyle.NOTIFICATION
    }
    val styles = listOf(
        OptionItem(
            AppPreferences.AfterCallAskStyle.NOTIFICATION.key,
            stringResource(R.string.settings_after_call_style_notification),
        ),
        OptionItem(
            AppPreferences.AfterCallAskStyle.POPUP.key,
            stringResource(R.string.settings_after_call_style_popup),
        ),
    )
    val styleSummary = listOf(
        R.string.settings_after_call_style_notification to R.string.settings_after_call_style_notification_desc,
        R.string.settings_after_call_style_popup to R.string.settings_after_call_style_popup_desc,
    ).map { (title, description) -> "${stringResource(title)}: ${stringResource(description)}" }.joinToString("\n\n")
    DropdownRow {
        WithInfo(stringResource(R.string.settings_after_call_style_label), styleSummary) {
            M3DropdownField(
                label = stringResource(R.string.settings_after_call_style_label),
                selected = styles.first { it.key == shownStyle.key },
                options = styles,
                onSelect = { picked ->
                    when (AppPreferences.AfterCallAskStyle.fromKey(picked.key)) {
                        // POPUP is saved only by the onAllowed callback above, once the overlay
                        // permission is granted.
                        AppPreferences.AfterCallAskStyle.POPUP -> hasOverlay.request()
                        AppPreferences.AfterCallAskStyle.NOTIFICATION -> {
                            // Cancelling first stops a pending overlay request from overwriting
                            // this NOTIFICATION choice later.
                            hasOverlay.cancel()
                            preferences.afterCallAskStyle = AppPreferences.AfterCallAskStyle.NOTIFICATION
                            style = AppPreferences.AfterCallAskStyle.NOTIFICATION
                        }
                    }
                },
            )
        }
    }
    // Example: POPUP is stored but the overlay permission was later revoked. The dropdown shows
    // NOTIFICATION, the preference stays POPUP, and this hint appears. It also appears while a
    // POPUP request is pending.
    if ((hasOverlay.isWaiting || statedStyle == AppPreferences.AfterCallAskStyle.POPUP) && !hasOverlay.isGranted) {
        SettingsHint(stringResource(R.string.settings_after_call_needs_overlay))
    }
}

/**
 * Dropdown for unanswered calls. Unlike the other two rows, it needs no permission and saves each
 * pick at once.
 */
@Composable
fun AfterCallUnansweredRow() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var unanswered by remember { mutableStateOf(preferences.afterCallUnanswered) }
    val options = listOf(
        OptionItem(AppPreferences.AfterCallUnanswered.KEEP.key, stringResource(R.string.settings_after_call_unanswered_keep)),
        OptionItem(AppPreferences.AfterCallUnanswered.DELETE_AFTER_24H.key, stringResource(R.string.settings_after_call_unanswered_delete)),
    )
    // The two option descriptions are followed by one more paragraph from
    // settings_after_call_unanswered_engaged, all separated by blank lines.
    val summary = (listOf(
        R.string.settings_after_call_unanswered_keep to R.string.settings_after_call_unanswered_keep_desc,
        R.string.settings_after_call_unanswered_delete to R.string.settings_after_call_unanswered_delete_desc,
    ).map { (title, description) -> "${stringResource(title)}: ${stringResource(description)}" }
        + stringResource(R.string.settings_after_call_unanswered_engaged))
        .joinToString("\n\n")
    DropdownRow {
        WithInfo(stringResource(R.string.settings_after_call_unanswered_label), summary) {
            M3DropdownField(
                label = stringResource(R.string.settings_after_call_unanswered_label),
                selected = options.first { it.key == unanswered.key },
                options = options,
                onSelect = { picked ->
                    val picked = AppPreferences.AfterCallUnanswered.fromKey(picked.key)
                    preferences.afterCallUnanswered = picked
                    unanswered = picked
                },
            )
        }
    }
}
