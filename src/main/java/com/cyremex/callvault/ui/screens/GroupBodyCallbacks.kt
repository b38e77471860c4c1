package com.cyremex.callvault.ui.screens

/** Everything a group body needs to act. */
internal class GroupBodyCallbacks(
    val onSelectFolder: () -> Unit,
    val onSelectDriveFolder: () -> Unit,
    val onOpenContactsIncoming: () -> Unit,
    val onOpenContactsOutgoing: () -> Unit,
    val onShareLogs: () -> Unit,
    val onSaveLogs: () -> Unit,
    val onExportSettings: () -> Unit,
    val onImportSettings: () -> Unit,
    val onShowLicenses: () -> Unit,
    val onChangeLanguage: () -> Unit,
)
