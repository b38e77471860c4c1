/*
 * Builds the items of the Permissions screen's lazy list: a header, a USB debugging row, an
 * overlay permission row and a card for the wireless debugging toggle. Each row item reads its
 * state while composing and maps it onto the granted flag, optional label, tone and request
 * action that PermissionRow takes.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.ui.common.CvHero
import com.cyremex.callvault.ui.common.CvSectionHeader
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.CvTone

/**
 * Header of the Permissions list: the upper-cased eyebrow, the hero with its
 * info button, and the section label.
 */
@Composable
fun LazyItemScope.PermissionsEyebrowItem() {
    // Kotlin's uppercase() ignores the device locale, so the eyebrow is upper-cased the same way
    // on every device.
    val eyebrow = stringResource(R.string.permissions_ui_eyebrow).uppercase()

    Text(
        text = eyebrow,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.Top) {
        // With weight(1f) the hero takes whatever width is left after the info button, so the
        // button keeps its size at the right end of the row.
        CvHero(
            title = stringResource(R.string.permissions_ui_hero_title),
            modifier = Modifier.weight(1f),
            subtitle = stringResource(R.string.permissions_ui_hero_line),
        )
        // The hero shows only the short hero line, and the subtitle text is reachable only through
        // this info button.
        SettingsInfoButton(
            title = stringResource(R.string.permissions_ui_hero_title),
            body = stringResource(R.string.permissions_ui_hero_subtitle),
        )
    }
    Spacer(Modifier.height(6.dp))
    CvSectionHeader(title = stringResource(R.string.permissions_ui_section_label))
}

/** USB debugging row; shown as granted while debugging is on, recommended while it is off. */
@Composable
fun LazyItemScope.PermissionUsbDebuggingItem() {
    val ctx = LocalContext.current
    // The state is read straight during composition with no remember, so it is fetched again each
    // time this item recomposes.
    val state = AdbShell.usbDebuggingState(ctx)

    // No requestAction is passed, so this row never offers a grant button. It only reports whether
    // USB debugging is on.
    PermissionRow(
        icon = Icons.Default.Usb,
        label = stringResource(R.string.permission_usb_debugging_label),
        explanation = stringResource(R.string.permission_usb_debugging_description),
        granted = !state.isOff,
        pillText = if (state.isOff) stringResource(R.string.general_recommended) else null,
        pillTone = if (state.isOff) CvTone.Neutral else null,
    )
}

/**
 * Draw-over-other-apps ("Display over other apps") row.
 * State and grant flow come from [rememberPopUpPermissionRequest].
 * Optional, so it is neutral-toned with an "Optional" label while missing.
 */
@Composable
fun LazyItemScope.PermissionOverlayItem() {
    val overlay = rememberPopUpPermissionRequest()

    PermissionRow(
        icon = Icons.Default.PictureInPicture,
        label = stringResource(R.string.permission_overlay_label),
        explanation = stringResource(R.string.permission_overlay_description),
        granted = overlay.isGranted,
        pillText = if (overlay.isGranted) null else stringResource(R.string.general_optional),
        pillTone = if (overlay.isGranted) null else CvTone.Neutral,
        onClick = overlay.request.takeUnless { overlay.isGranted },
    )
}

/** Card holding the wireless debugging enforce toggle. */
@Composable
fun LazyItemScope.PermissionWirelessDebuggingItem() {

    CvCard(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
        WirelessDebuggingEnforceToggle()
    }
}
