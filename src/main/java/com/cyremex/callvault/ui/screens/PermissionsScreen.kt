/*
 * Renders the onboarding permissions screen and drives its bottom button toward the next grant.
 * PermissionsScreen registers three activity-result launchers (notification permission, folder
 * tree picker, battery-optimization exemption) and passes them, with the current status, to the
 * view model's onGrantAccess. Every launcher path except a rejected cloud folder ends in
 * onPermissionGranted, so the caller can recompute status. PermissionsContent keeps its own device
 * and backend state for the ADB and Shizuku cards, re-reading it on each resume and after Shizuku
 * answers. It runs privileged-mode switches through startSwitch, whose outcome feeds
 * ModeSwitchDialog.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.DeveloperMode
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.RecentActors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.integrations.adb.AdbPairingService
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.DeveloperOptions
import com.cyremex.callvault.onboarding.OnboardingStatus
import com.cyremex.callvault.server.ModeSwitchResult
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.server.ShizukuBackend
import com.cyremex.callvault.server.ShizukuStatus
import com.cyremex.callvault.system.openAppSettings
import com.cyremex.callvault.system.openDeviceInfoSettings
import com.cyremex.callvault.system.openWirelessDebugging
import com.cyremex.callvault.system.storage.SafHelper
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.CvPrimaryButton
import com.cyremex.callvault.ui.common.CvStatusPill
import com.cyremex.callvault.ui.common.CvTone
import com.cyremex.callvault.ui.common.ModeSwitchDialog
import com.cyremex.callvault.ui.common.OemGateNotice
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.theme.LocalCvBrand
import com.cyremex.callvault.ui.viewmodels.PermissionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The onboarding permissions screen: one card per permission, plus a
 * primary button that drives the next grant.
 */
@Composable
fun PermissionsScreen(
    status: OnboardingStatus.Status,
    onPermissionGranted: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PermissionsViewModel = viewModel(),
) {
    // Captured by the launcher callbacks below, which run later, outside composition.
    val context = LocalContext.current

    // A denial sends the user to the app's settings page to grant the permission by hand. The
    // launched permission string comes from the view model through launch(it).
    val notificationLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) openAppSettings(context)
            // Runs on both outcomes, so it means "status may have changed, re-check" rather than a
            // confirmed grant.
            onPermissionGranted()
        }

    // A null Uri means the picker was cancelled: nothing is persisted, but onPermissionGranted
    // still runs so status is re-read.
    val safLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri: Uri? ->
            if (treeUri != null && SafHelper.isCloudFolder(treeUri)) {
                Toast.makeText(context, context.getString(R.string.folder_cloud_rejected), Toast.LENGTH_LONG).show()
                return@rememberLauncherForActivityResult
            }
            treeUri?.let {
                // A persistable grant keeps read and write access to the tree after the process
                // restarts; without it the saved Uri would stop being usable later.
                context.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                // Written only after the grant call returns, so a throwing grant leaves the stored
                // folder unchanged.
                AppPreferences(context).setRecordingFolderUri(it)
            }
            onPermissionGranted()
        }

    // The result code is ignored: whatever the user picked in the exemption dialog, the OEM hint
    // toast shows and app settings open.
    val batteryLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Show the OEM battery hint, then open the app settings.
            runCatching {
                // Inside runCatching, so a failure in the toast or in openAppSettings is swallowed
                // and onPermissionGranted below still runs.
                Toast.makeText(context, R.string.permission_battery_oem_hint, Toast.LENGTH_LONG).show()
                openAppSettings(context)
            }
            onPermissionGranted()
        }

    // The button passes the view model four actions: the notification lambda forwards whatever
    // permission string it is given, the folder picker opens with no starting location (null), the
    // battery lambda builds its own intent, and onPermissionGranted is passed last.
    PermissionsContent(
        status = status,
        onGrantAccessButtonClick = {
            viewModel.onGrantAccess(
                status,
                { notificationLauncher.launch(it) },
                { safLauncher.launch(null) },
                {
                    // The exemption request names the app through a "package:" Uri built from
                    // context.packageName.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:${context.packageName}"))
                    batteryLauncher.launch(intent)
                },
                onPermissionGranted,
            )
        },
        modifier = modifier,
        onStatusChanged = onPermissionGranted,
    )
}

/**
 * Draws the rows from status and the bottom button, and owns the ADB and Shizuku state itself.
 * onStatusChanged runs only when a mode-switch dialog is dismissed.
 */
@Composable
fun PermissionsContent(
    status: OnboardingStatus.Status,
    onGrantAccessButtonClick: () -> Unit,
    modifier: Modifier = Modifier,
    onStatusChanged: () -> Unit = {},
) {
    val context = LocalContext.current

    // Device state behind the ADB card, re-read on every resume.
    var devOptionsEnabled by remember { mutableStateOf(isDeveloperOptionsEnabled(context)) }
    // When true, this step wins over every other case, both for the button action and for the ADB
    // card's hint and status line.
    var buildNumberStep by remember { mutableStateOf(shouldOfferBuildNumberStep(context)) }
    // Bumped to re-read the privileged mode and the Shizuku status.
    var backendRefresh by remember { mutableIntStateOf(0) }
    // Keyed on backendRefresh, so each increment rebuilds AppPreferences and re-reads the mode;
    // between bumps the value stays cached across recompositions.
    val mode = remember(backendRefresh) { AppPreferences(context).privilegedMode }

    // Re-read on the same bump. NOT_INSTALLED hides the Shizuku offer entirely.
    val shizukuStatus = remember(backendRefresh) { RecorderBackend.shizukuStatus(context) }
    // Dismissal of the Shizuku offer, kept for this composition only.
    // Dismissing while a Shizuku mode is active steps down to Standalone.
    var shizukuDismissed by remember { mutableStateOf(false) }

    // Target and outcome of the running mode switch; they drive the switch dialog.
    var switchTarget by remember { mutableStateOf<PrivilegedMode?>(null) }
    // Stays null while a switch runs. The dialog shows the target with no result until startSwitch
    // delivers one.
    var switchResult by remember { mutableStateOf<ModeSwitchResult?>(null) }
    // Whether Wireless Debugging is currently enabled.
    var wirelessDebugging by remember { mutableStateOf(AdbShell.isWirelessDebuggingEnabled(context)) }
    // This scope is cancelled when PermissionsContent leaves composition, which also cancels a
    // pending switch coroutine before it can set a result.
    val scope = rememberCoroutineScope()

    // Re-read backend state when Shizuku answers a permission request.
    OnShizukuPermissionAnswer { backendRefresh++ }

    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on lifecycleOwner: the observer is removed on dispose or when the owner changes, so an
    // old lifecycle never keeps updating this state.
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME catches the return from Settings after the user toggles developer options or
        // Wireless Debugging. The first values come from the remember initializers above.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                devOptionsEnabled = isDeveloperOptionsEnabled(context)
                buildNumberStep = shouldOfferBuildNumberStep(context)
                wirelessDebugging = AdbShell.isWirelessDebuggingEnabled(context)
                // Forces mode and shizukuStatus to be read again, since the user may have changed
                // Shizuku while away.
                backendRefresh++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Example: notifications granted, ADB not connected, onboarding incomplete gives true, and the
    // button switches to pairing. With notifications not yet granted it stays false, so the normal
    // grant flow runs first.
    val adbPending = !status.isComplete() &&
        status.notificationsGranted && !status.adbConnected

    // Every composable inside, including the info buttons on each row, reads
    // LocalSettingsDescriptionsAsInfo as true.
    CompositionLocalProvider(LocalSettingsDescriptionsAsInfo provides true) {
        Surface(
            modifier = modifier
                .navigationBarsPadding()
                .fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    // Inset this screen's content below the status bar.
                    .statusBarsPadding(),
            ) {
                // weight(1f) gives the list all height left over by the button column, keeping the
                // button pinned at the bottom while the list scrolls.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(start = 24.dp, end = 24.dp, top = 28.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        PermissionsEyebrowItem()
                    }

                    item {
                        PermissionRow(
                            icon = Icons.Default.Notifications,
                            label = stringResource(R.string.permission_notifications_label),
                            explanation = stringResource(R.string.permission_notifications_description),
                            granted = status.notificationsGranted,
                        )
                    }

                    // Shizuku offer, shown while Shizuku is installed and the
                    // offer hasn't been dismissed.
                    if (shizukuStatus != ShizukuStatus.NOT_INSTALLED && !shizukuDismissed) {
                        // Positional callbacks: the first switches to SHIZUKU, the second
                        // dismisses the offer, and the third asks Shizuku for permission.
                        item {
                            ShizukuOfferCard(
                                shizukuStatus,
                                mode,
                                {
                                    startSwitch(scope, { switchTarget = it }, { switchResult = it }, context, { backendRefresh++ }, PrivilegedMode.SHIZUKU)
                                },
                                {
                                    // Dismissal lives only in this remember, so the offer returns
                                    // when the screen is composed again.
                                    shizukuDismissed = true
                                    // Dismissing while the current mode reports needsShizuku also
                                    // steps down to STANDALONE, so no mode is left depending on a
                                    // dismissed backend.
                                    if (mode.needsShizuku) {
                                        startSwitch(scope, { switchTarget = it }, { switchResult = it }, context, { backendRefresh++ }, PrivilegedMode.STANDALONE)
                                    }
                                },
                                {
                                    // The immediate bump re-reads status at once; the real answer
                                    // arrives later through OnShizukuPermissionAnswer, which bumps
                                    // again.
                                    ShizukuBackend.requestPermission(); backendRefresh++
                                },
                            )
                        }
                    }

                    // ADB / Wireless debugging card, hidden in Shizuku mode.
                    if (mode != PrivilegedMode.SHIZUKU) {
                        // Compares against SHIZUKU only, so every other mode shows the card.
                        item {
                            AdbPermissionCard(
                                adbConnected = status.adbConnected,
                                devOptionsEnabled = devOptionsEnabled,
                                devOptionsProvenOff = buildNumberStep,
                                wirelessDebuggingEnabled = wirelessDebugging,
                            )
                        }
                    }

                    // None of the rows passes onClick, so granting only happens through the bottom
                    // button.
                    item {
                        PermissionRow(
                            icon = Icons.Default.RecentActors,
                            label = stringResource(R.string.permission_contacts_label),
                            explanation = stringResource(R.string.permission_contacts_description),
                            granted = status.contactsGranted,
                        )
                    }

                    item {
                        PermissionRow(
                            icon = Icons.Default.Phone,
                            label = stringResource(R.string.permission_phone_state_label),
                            explanation = stringResource(R.string.permission_phone_state_description),
                            granted = status.phoneStateGranted,
                        )
                    }

                    item {
                        PermissionRow(
                            icon = Icons.Default.History,
                            label = stringResource(R.string.permission_call_log_label),
                            explanation = stringResource(R.string.permission_call_log_description),
                            granted = status.callLogGranted,
                        )
                    }

                    item {
                        PermissionRow(
                            icon = Icons.Default.BatteryStd,
                            label = stringResource(R.string.permission_battery_label),
                            explanation = stringResource(R.string.permission_battery_description),
                            granted = status.batteryExempted,
                        )
                    }

                    item {
                        PermissionUsbDebuggingItem()
                    }

                    item {
                        PermissionOverlayItem()
                    }

                    item {
                        PermissionWirelessDebuggingItem()
                    }
                }

                // While ADB is pending, the button routes to its manual setup
                // instead of granting.
                val primaryLabel = if (adbPending) stringResource(R.string.permission_adb_pair) else null
                // Null means "use onGrantAccessButtonClick". The order matters: the build-number
                // step is checked before Wireless Debugging. Example: adbPending true,
                // buildNumberStep false, wirelessDebugging true gives the grant flow followed by
                // opening Wireless Debugging settings.
                val primaryOnClick: (() -> Unit)? = when {
                    !adbPending -> null
                    buildNumberStep -> {
                        { openDeviceInfoSettings(context) }
                    }
                    wirelessDebugging -> {
                        {
                            // Wireless Debugging is already on: run the grant
                            // flow, then open its settings.
                            onGrantAccessButtonClick()
                            // Called right after onGrantAccessButtonClick returns, so both actions
                            // happen from the same tap.
                            openWirelessDebugging(context)
                        }
                    }
                    else -> {
                        {
                            // Start the background pairing service, then open
                            // the Wireless Debugging settings.
                            AdbPairingService.start(context)
                            // The pairing service is started before settings open, so it is
                            // already running when the user reaches the pairing screen.
                            openWirelessDebugging(context)
                        }
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(top = 8.dp, bottom = 16.dp),
                ) {
                    // Precedence: the pairing label while ADB is pending, then Continue when
                    // complete, then ADB setup, then grant access. Example: with notifications not
                    // granted and ADB not connected, the label reads ADB setup, but primaryOnClick
                    // is null, so a tap runs the normal grant flow.
                    val primaryText = primaryLabel ?: when {
                        status.isComplete() -> stringResource(R.string.general_continue)
                        !status.adbConnected -> stringResource(R.string.permission_adb_setup)
                        else -> stringResource(R.string.permissions_grant_access)
                    }
                    CvPrimaryButton(
                        primaryText,
                        primaryOnClick ?: onGrantAccessButtonClick,
                    )
                }
                // Shown while a target is set. The dismiss callback below clears the target and
                // result, bumps the refresh, and notifies the caller.
                switchTarget?.let { target ->
                    ModeSwitchDialog(
                        target,
                        switchResult,
                    ) {
                        // Clearing the target is what closes the dialog; clearing the result keeps
                        // a stale outcome from showing on the next switch.
                        switchTarget = null
                        switchResult = null
                        backendRefresh++
                        onStatusChanged()
                    }
                }
            }
        }
    }
}

/** Launches a switch off the main thread and shows the dialog driving it. */
private fun startSwitch(
    scope: CoroutineScope,
    setTarget: (PrivilegedMode?) -> Unit,
    setResult: (ModeSwitchResult?) -> Unit,
    context: Context,
    onFinished: () -> Unit,
    mode: PrivilegedMode,
) {
    // Target is set and any old result cleared before the launch, so the dialog opens at once in
    // its running state.
    setTarget(mode)
    setResult(null)
    scope.launch {
        // switchMode runs on Dispatchers.IO, off the main thread. The result is then set back on
        // the scope's own dispatcher.
        val result = withContext(Dispatchers.IO) { switchMode(context, mode) }
        setResult(result)
        // Bumps backendRefresh in every caller, so the new mode and Shizuku status are read after
        // the switch.
        onFinished()
    }
}

/**
 * Thin wrapper, read both at first composition and on every resume.
 */
private fun isDeveloperOptionsEnabled(context: Context): Boolean =
    DeveloperOptions.isEnabled(context)

/**
 * Comes from the DeveloperOptions state snapshot and feeds both the button and the ADB card.
 */
private fun shouldOfferBuildNumberStep(context: Context): Boolean =
    DeveloperOptions.state(context).shouldOfferBuildNumberStep

/**
 * The card's look flips on adbConnected: a primary-tinted, unoutlined container while not
 * connected, and a plain outlined surface once connected.
 */
@Composable
private fun AdbPermissionCard(
    adbConnected: Boolean,
    devOptionsEnabled: Boolean,
    devOptionsProvenOff: Boolean,
    wirelessDebuggingEnabled: Boolean,
) {
    val primary = MaterialTheme.colorScheme.primary
    val brand = LocalCvBrand.current
    val label = stringResource(R.string.permission_adb_label)
    CvCard(
        containerColor = if (!adbConnected) {
            // 10% primary composited over surface gives an opaque tint, so nothing behind the card
            // shows through.
            primary.copy(alpha = 0.1f).compositeOver(MaterialTheme.colorScheme.surface)
        } else {
            MaterialTheme.colorScheme.surface
        },
        outlined = adbConnected,
        contentPadding = ROW_PADDING,
    ) {
        // Hint precedence: connected gives none, proven-off gives the developer-mode hint,
        // Wireless Debugging off gives its hint, and dev options on gives the
        // Wireless-Debugging-on hint. Example: dev options off but not proven off, with Wireless
        // Debugging on, gives null, so only the short description remains.
        val explanation = joinExplanations(
            stringResource(R.string.permission_adb_desc_short),
            when {
                adbConnected -> null
                devOptionsProvenOff -> stringResource(R.string.permission_devmode_enable_hint)
                !wirelessDebuggingEnabled -> stringResource(R.string.permission_wd_enable_hint)
                devOptionsEnabled -> stringResource(R.string.permission_adb_hint_wd_on)
                else -> null
            },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconDisc(
                vector = Icons.Default.DeveloperMode,
                accent = if (adbConnected) primary else brand.warning,
            )
            Spacer(Modifier.width(14.dp))
            LabelAndPill(
                label = label,
                modifier = Modifier.weight(1f),
            ) {
                CvStatusPill(
                    if (adbConnected) {
                        stringResource(R.string.permissions_status_adb_connected)
                    } else {
                        stringResource(R.string.permissions_status_adb_not_connected)
                    },
                    if (adbConnected) CvTone.Success else CvTone.Warning,
                )
            }
            // The joined explanation can be null, so orEmpty hands the info button an empty string
            // instead.
            SettingsInfoButton(label, explanation.orEmpty())
        }

        // Same order as the hint, except the final branch covers Wireless Debugging on whatever
        // devOptionsEnabled says.
        if (!adbConnected) {
            Spacer(Modifier.height(6.dp))
            // 56 dp = 42 dp disc + 14 dp spacer, so the status line starts under the label, not
            // under the icon.
            Box(
                modifier = Modifier.padding(start = 56.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                when {
                    devOptionsProvenOff -> DevModeStatusLine(
                        text = stringResource(R.string.permission_status_devmode_off_tap_build),
                        color = brand.warning,
                    )
                    !wirelessDebuggingEnabled -> DevModeStatusLine(
                        text = stringResource(R.string.permission_wd_off),
                        color = brand.warning,
                    )
                    else -> {
                        // Wireless Debugging is on: prompt for the pairing code.
                        DevModeStatusLine(
                            text = stringResource(R.string.permission_status_wd_on_enter_code),
                            color = brand.success,
                        )
                    }
                }
            }
        }
        // Shown in every state, connected or not.
        OemGateNotice(
            Modifier.padding(top = 10.dp, end = 8.dp),
        )
    }
}

/**
 * Shared row anatomy: leading icon disc, title with a trailing status
 * pill and an info button; the whole card is tappable when [onClick] is set.
 */
@Composable
internal fun PermissionRow(
    icon: ImageVector,
    label: String,
    explanation: String,
    granted: Boolean,
    pillText: String? = null,
    pillTone: CvTone? = null,
    onClick: (() -> Unit)? = null,
) {
    // Granted picks the disc color and the default pill; pillText and pillTone, when given,
    // override only the pill's text and tone.
    val brand = LocalCvBrand.current
    CvCard(
        contentPadding = ROW_PADDING,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Granted rows use primary and missing ones use the brand warning color, matching the
            // pill's tone.
            val discColor = if (granted) {
                MaterialTheme.colorScheme.primary
            } else {
                brand.warning
            }
            IconDisc(
                vector = icon,
                accent = discColor,
            )
            Spacer(Modifier.width(14.dp))
            LabelAndPill(
                label = label,
                modifier = Modifier.weight(1f),
            ) {
                CvStatusPill(
                    pillText ?: stringResource(
                        if (granted) {
                            R.string.permissions_status_granted
                        } else {
                            R.string.permissions_status_required
                        },
                    ),
                    pillTone ?: if (granted) CvTone.Success else CvTone.Warning,
                )
            }
            SettingsInfoButton(label, explanation)
        }
    }
}

/**
 * Row title plus trailing state pill. The pill moves to a second flow
 * line only when the title doesn't fit beside it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LabelAndPill(
    label: String,
    modifier: Modifier = Modifier,
    pill: @Composable () -> Unit,
) {
    // SpaceBetween pushes the pill to the far end when it shares a line with the title; when it
    // wraps, the 4 dp vertical spacing separates the lines.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(end = 8.dp),
        )
        pill()
    }
}

/** Status line under the ADB row: a colored dot and a short label. */
@Composable
private fun DevModeStatusLine(
    text: String,
    color: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // 7 dp dot clipped to a circle, in the same color as the text beside it.
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = color,
        )
    }
}

/** Tinted circular icon disc. */
@Composable
private fun IconDisc(
    vector: ImageVector,
    accent: Color,
) {
    // The background is the accent at 16% alpha, with the full-strength accent used for the 22 dp
    // icon centered in the 42 dp disc.
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(accent.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // No content description: the label text beside the disc already names the row.
        Icon(
            imageVector = vector,
            contentDescription = null,
            tint = accent,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * Shared by the ADB card and every PermissionRow, so all rows line up.
 */
private val ROW_PADDING = PaddingValues(start = 16.dp, top = 10.dp, bottom = 10.dp, end = 4.dp)

@Preview
@Composable
private fun PermissionsScreenPreview() {
    CallVaultTheme {
        PermissionsContent(
            status = OnboardingStatus.Status(
                true,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
            ),
            onGrantAccessButtonClick = {},
        )
    }
}
