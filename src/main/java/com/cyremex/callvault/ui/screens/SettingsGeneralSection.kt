/*
 * Builds the general settings screen: privacy toggles, appearance and language pickers, vibration,
 * connection rows and the update-check switch. Each composable reads its current values from
 * AppPreferences inside remember keyed on updateTrigger, so a caller that changes that integer
 * forces a fresh read. The appearance, vibration and update rows write through SettingsActions and
 * keep no local copy, so they show a new value only after updateTrigger changes. The privacy rows
 * instead hold local state, write preferences directly and ask MainActivity to reapply its secure
 * flag. Language options are parsed once from a generated locale-config XML resource.
 */
package com.cyremex.callvault.ui.screens

import android.app.LocaleManager
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.os.LocaleListCompat
import com.cyremex.callvault.MainActivity
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.system.AppLock
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OptionItem
import com.cyremex.callvault.ui.viewmodels.SettingsActions
import java.util.Locale

@Composable
internal fun PrivacySubSection(
    preferences: AppPreferences,
    updateTrigger: Int
) {
    val context = LocalContext.current

    // AppLock availability is checked only when updateTrigger changes, not on every recomposition.
    val isAppLockAvailable = remember(updateTrigger) { AppLock.isAvailable(context) }
    // Local state is seeded from preferences so the switch flips at once without waiting for
    // updateTrigger; a new updateTrigger value drops the local copy and reads preferences again.
    var isAppLockEnabled by remember(updateTrigger) { mutableStateOf(preferences.isAppLockEnabled) }
    var isAllowScreenshots by remember(updateTrigger) { mutableStateOf(preferences.isAllowScreenshots) }

    SettingsToggleRow(
        title = stringResource(R.string.settings_app_lock_title),
        // Shown as off when app lock isn't available on this device.
        isChecked = isAppLockEnabled && isAppLockAvailable,
        onCheckedChange = { checked ->
            isAppLockEnabled = checked
            preferences.isAppLockEnabled = checked
            // Re-apply the activity's secure flag for the new lock state.
            val activity = context as? MainActivity
            activity?.applySecureFlag()
        },
        subtitle = stringResource(
            if (isAppLockAvailable) R.string.settings_app_lock_description
            else R.string.settings_app_lock_unavailable
        ),
        enabled = isAppLockAvailable,
        twoLine = true
    )

    // The screenshots opt-in is only offered while app lock is on.
    if (isAppLockEnabled && isAppLockAvailable) {
        // This row is composed only while app lock is on and available. Turning app lock off hides
        // it but leaves preferences.isAllowScreenshots unchanged.
        SettingsToggleRow(
            title = stringResource(R.string.settings_allow_screenshots_title),
            isChecked = isAllowScreenshots,
            onCheckedChange = { checked ->
                isAllowScreenshots = checked
                preferences.isAllowScreenshots = checked
                // Re-apply the activity's secure flag right away.
                val activity = context as? MainActivity
                activity?.applySecureFlag()
            },
            subtitle = stringResource(R.string.settings_allow_screenshots_description),
            twoLine = true
        )
    }
}

@Composable
internal fun AppearanceRows(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions
) {
    // These are snapshots, so the switches and dropdowns below show a changed value only after the
    // caller changes updateTrigger.
    val currentThemeMode = remember(updateTrigger) { preferences.themeMode }
    val isDynamicColor = remember(updateTrigger) { preferences.isDynamicColorEnabled }
    val isShowToasts = remember(updateTrigger) { preferences.isShowToastsEnabled }

    val context = LocalContext.current
    val res = context.resources

    // Languages UI
    val currentLanguageTag = remember(updateTrigger) {
        // The platform's on Android 13+, where setAppLanguage stores it.
        val appLocales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // wrap turns the platform LocaleList into a LocaleListCompat so both branches yield
            // the same type.
            LocaleListCompat.wrap(context.getSystemService(LocaleManager::class.java)!!.applicationLocales)
        } else AppCompatDelegate.getApplicationLocales()
        // Only the first app locale counts. For example, the list [fr-FR, en] gives "fr-FR", and
        // no app locale gives "", which is the key of the System option.
        if (!appLocales.isEmpty) appLocales[0]?.toLanguageTag() ?: "" else ""
    }

    // Keyed on context alone, so the list is built once per context and does not rebuild when
    // updateTrigger changes.
    val languageOptions = remember(context) {
        val options = mutableListOf<OptionItem>()
        options.add(OptionItem("", res.getString(R.string.settings_language_system)))

        // getIdentifier returns 0 when the resource is missing, and getXml(0) then throws
        // Resources.NotFoundException, which the catch below turns into the English fallback.
        val localeResId = res.getIdentifier("_generated_res_locale_config", "xml", context.packageName)
        try {
            val xmlRes = res.getXml(localeResId)
            try {
                var eventType = xmlRes.eventType
                while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                    // Only <locale> start tags are read. Their android:name attribute holds a BCP
                    // 47 tag.
                    if (eventType == org.xmlpull.v1.XmlPullParser.START_TAG && xmlRes.name == "locale") {
                        val localeName = xmlRes.getAttributeValue("http://schemas.android.com/apk/res/android", "name")
                        if (localeName != null) {
                            val locale = Locale.forLanguageTag(localeName)
                            // Each locale is named in its own language, with the first letter
                            // title-cased, e.g. "fr" gives "français", shown as "Français".
                            val displayName = locale.getDisplayName(locale).replaceFirstChar { 
                                if (it.isLowerCase()) it.titlecase(locale) else it.toString() 
                            }
                            options.add(OptionItem(localeName, displayName))
                        }
                    }
                    eventType = xmlRes.next()
                }
            } finally {
                xmlRes.close()
            }
        } catch (e: Exception) {
            // Options parsed before a failure are kept, and the English entry is appended after
            // them.
            options.add(OptionItem("en", "English (Provided as fallback)"))
        }
        
        // distinctBy keeps the first entry for each key, so the System entry stays on top and a
        // repeated locale (such as a parsed "en" plus the fallback "en") appears once.
        options.distinctBy { it.key }
    }

    // Language
    DropdownRow {
        // If the stored tag matches no key, for example "fr-FR" when the config lists only "fr",
        // the field shows the first option, System.
        M3DropdownField(
            label = stringResource(R.string.settings_language),
            selected = languageOptions.find { it.key == currentLanguageTag } ?: languageOptions.first(),
            options = languageOptions,
            onSelect = { actions.setAppLanguage(it.key) }
        )
    }

    // Theme Mode
    val themeModeOptions = AppPreferences.ThemeMode.entries.map { mode ->
        OptionItem(mode.key, stringResource(when (mode) {
            AppPreferences.ThemeMode.SYSTEM -> R.string.settings_theme_mode_system
            AppPreferences.ThemeMode.LIGHT -> R.string.settings_theme_mode_light
            AppPreferences.ThemeMode.DARK -> R.string.settings_theme_mode_dark
        }))
    }

    // If the stored mode's key has no option, the selection falls back to the default mode, and if
    // that is also missing, to the first entry.
    val defaultThemeModeOption = themeModeOptions.find { it.key == AppPreferences.DefaultsValue.THEME_MODE.key } ?: themeModeOptions.first()
    val selectedThemeModeOption = themeModeOptions.find { it.key == currentThemeMode.key } ?: defaultThemeModeOption
    
    DropdownRow {
        M3DropdownField(
            label = stringResource(R.string.settings_theme_mode),
            selected = selectedThemeModeOption,
            options = themeModeOptions,
            onSelect = { actions.setThemeMode(com.cyremex.callvault.data.AppPreferences.ThemeMode.fromKey(it.key)) }
        )
    }

    SettingsDivider()

    // The switch does not flip by itself: it shows the new value only once the action's change
    // leads the caller to bump updateTrigger.
    SettingsToggleRow(
        title = stringResource(R.string.settings_dynamic_color),
        isChecked = isDynamicColor,
        onCheckedChange = {
            actions.setDynamicColorEnabled(it)
        },
        icon = Icons.Filled.ColorLens
    )

    SettingsToggleRow(
        title = stringResource(R.string.settings_show_toasts),
        isChecked = isShowToasts,
        onCheckedChange = {
            actions.setShowToastsEnabled(it)
        },
        icon = Icons.Filled.NotificationsActive
    )

}

@Composable
internal fun VibrationRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions
) {
    // As with the appearance rows, the value is reread only when updateTrigger changes.
    val isVibrationEnabled = remember(updateTrigger) { preferences.isVibrationEnabled }
    SettingsToggleRow(
        title = stringResource(R.string.settings_vibration_enabled),
        isChecked = isVibrationEnabled,
        onCheckedChange = { actions.setVibrationEnabled(it) },
        icon = Icons.Filled.Vibration
    )
}

/**
 * Takes no preferences or trigger, so each row reads and stores its own state. Dividers separate
 * the rows, except between the last two.
 */
@Composable
internal fun ConnectionRows() {
    // USB Debugging toggle
    UsbDebuggingToggle()
    SettingsDivider()

    // Offline recording toggle
    OfflineRecordingToggle()
    SettingsDivider()

    // Handoff persistence toggle
    HandoffPersistToggle()
    SettingsDivider()

    // Wireless debugging pairing mode picker
    WirelessDebuggingModeRow()
    SettingsDivider()

    // Wi-Fi network auto-approve toggle
    WifiNetworkAutoApproveToggle()
    SettingsDivider()

    // Default USB configuration row
    UsbDefaultConfigRow()
    // Placed directly after the USB configuration row with no divider between them.
    PairAgainRow()
}

@Composable
internal fun UpdatesSubSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions
) {
    // Read once per updateTrigger value; after a toggle, the switch shows the new value only when
    // the caller changes updateTrigger.
    val updateCheckEnabled = remember(updateTrigger) { preferences.isUpdateCheckEnabled }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsToggleRow(
            title = stringResource(R.string.settings_update_check_label),
            isChecked = updateCheckEnabled,
            onCheckedChange = { actions.setUpdateCheckEnabled(it) },
            icon = Icons.Filled.SystemUpdate,
            subtitle = stringResource(R.string.settings_update_check_description)
        )
    }
}
