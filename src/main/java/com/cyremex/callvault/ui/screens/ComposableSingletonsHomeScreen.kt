/*
 * Holds each piece of fixed home-screen content as a top-level composable lambda. Each lambda is
 * created once when the file's properties are initialised and then reused on every recomposition,
 * so no new lambda is built per call. The lambdas keep no state except the scroll state inside
 * whatsNewContent. Their text comes from stringResource during composition, so it follows the
 * current locale and configuration. The receiver type decides which slot a lambda fits: RowScope
 * for button labels, LazyItemScope for a list item, ColumnScope for card content, and no receiver
 * for icons, titles and menu entries. No call order is needed.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMerge
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyremex.callvault.R
import com.cyremex.callvault.ui.common.ReleaseHighlights

// Static composable content used by the home screen's buttons, dialogs, menus and list.
internal val updatePopupText: @Composable () -> Unit = @Composable {
    // The string is resolved each time this composes rather than captured once, so a language
    // change shows up on the next recomposition.
    Text(stringResource(id = R.string.update_popup_text))
}

/**
 * The RowScope receiver matches the content parameter of Material 3 buttons, which is why the
 * button labels below use it while dialog titles and messages do not.
 */
internal val updatePopupUpdateNowLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.update_popup_update_now))
}

internal val updatePopupLaterLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.update_popup_later))
}

/**
 * The content description matters because the icon is the only visible content of its button;
 * screen readers read the share label from it. The onSurfaceVariant tint is shared with
 * deleteIcon, openSettingsIcon and closeIcon.
 */
internal val shareIcon: @Composable () -> Unit = @Composable {
    Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = stringResource(id = R.string.home_share),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val deleteIcon: @Composable () -> Unit = @Composable {
    Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = stringResource(id = R.string.home_delete),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val openSettingsIcon: @Composable () -> Unit = @Composable {
    Icon(
            imageVector = Icons.Filled.Tune,
            contentDescription = stringResource(id = R.string.home_open_settings),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The LazyItemScope receiver lets this lambda be passed as an item in a lazy list, so the empty
 * state scrolls with the list instead of replacing it.
 */
internal val emptyRecordingsItem: @Composable LazyItemScope.() -> Unit = @Composable {
    EmptyRecordings()
}

internal val scrollToTopButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The description is null because the Text below already names the action, so a screen reader
    // would otherwise announce it twice.
    Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
    )
    // Puts a 6dp gap between the 18dp arrow and the label inside the button row.
    Spacer(Modifier.width(6.dp))
    Text(stringResource(id = R.string.home_scroll_to_top))
}

/**
 * This uses the same general_ok string as whatsNewOkLabel; they are kept as separate values so
 * each dialog gets its own slot content.
 */
internal val importFailedOkLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.general_ok))
}

internal val importFailedTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.import_failed_title))
}

/**
 * The title and message have no receiver because they fill a dialog's title and text slots, while
 * the two buttons below take RowScope.
 */
internal val noModelTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.transcript_no_model_title))
}

internal val noModelMessage: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.transcript_no_model_message))
}

internal val noModelOpenSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.transcript_no_model_open_settings))
}

internal val noModelCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.general_cancel))
}

internal val whatsNewTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.home_whatsnew_title))
}

internal val whatsNewContent: @Composable () -> Unit = @Composable {
    // Capping the height at 380dp and adding verticalScroll keeps a long list of release notes
    // inside the dialog. rememberScrollState keeps the scroll position across recompositions.
    Column(
            modifier =
                    Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // ReleaseHighlights.recent() is called on every composition of this block. The first entry
        // is shown in full, and every later entry is shown as a single line. For example, three
        // releases give one ReleaseNote, two EarlierReleaseLine rows and then the link. An empty
        // list leaves only the link.
        val recentReleases = ReleaseHighlights.recent()
        recentReleases.firstOrNull()?.let { ReleaseNote(it) }
        recentReleases.drop(1).forEach { EarlierReleaseLine(it) }
        FullReleaseNotesLink()
    }
}

internal val whatsNewOkLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.general_ok))
}

/**
 * This label sits beside whatsNewOkLabel, so the dialog offers both a dismiss button and a
 * settings button.
 */
internal val whatsNewSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.home_whatsnew_settings_cta))
}

/**
 * closeIcon is the only described icon with a general_ close string, so it can be reused by any
 * dismissible element on the screen.
 */
internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(id = R.string.general_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val updateBannerButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.home_update_banner_button))
}

/**
 * The ColumnScope receiver fits the content slot of a card, and the inner Column centres every
 * child horizontally.
 */
internal val emptyRecordingsCardContent: @Composable ColumnScope.() -> Unit = @Composable {
    Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 64dp circle holds a 30dp icon at its centre, which leaves (64 − 30) / 2 = 17dp of
        // margin on each side. The icon's description is null because the title below conveys the
        // meaning.
        Box(
                modifier =
                        Modifier.size(64.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                contentAlignment = Alignment.Center,
        ) {
            Icon(
                    imageVector = Icons.Filled.GraphicEq,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The 16dp gap separates the badge from the title, and the smaller 6dp gap further down
        // keeps the hint close to the title.
        Spacer(Modifier.height(16.dp))
        Text(
                text = stringResource(id = R.string.home_recordings_empty_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(6.dp))
        Text(
                text = stringResource(id = R.string.home_recordings_empty_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * At 20dp this icon is smaller than the other icons. It carries a description because it is the
 * whole visible content of the per-row menu button.
 */
internal val rowMenuIcon: @Composable () -> Unit = @Composable {
    Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(id = R.string.home_row_menu),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val shareMenuText: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.home_share))
}

/**
 * The menu icons have null descriptions because the matching text lambda next to each one already
 * names the action. Text and icon are therefore always supplied as a pair.
 */
internal val shareMenuIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Share, contentDescription = null)
}

internal val shareClipMenuText: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.share_clip_menu))
}

internal val shareClipMenuIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.ContentCut, contentDescription = null)
}

/**
 * The merge and take-apart entries use the CallMerge and CallSplit icons with their own merge_menu
 * strings.
 */
internal val mergeMenuText: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.merge_menu_action))
}

internal val mergeMenuIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.CallMerge, contentDescription = null)
}

internal val takeApartMenuText: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.merge_menu_take_apart))
}

internal val takeApartMenuIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.CallSplit, contentDescription = null)
}

internal val deleteMenuText: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.home_delete))
}

internal val deleteMenuIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Delete, contentDescription = null)
}

internal val deleteDialogCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.general_cancel))
}

/**
 * The confirm label reuses home_delete, the same string used by deleteIcon and deleteMenuText, so
 * the action reads the same everywhere it appears.
 */
internal val deleteDialogConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.home_delete))
}
