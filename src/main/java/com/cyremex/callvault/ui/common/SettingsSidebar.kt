package com.cyremex.callvault.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.Composable

/**
 * A modal drawer that holds Settings ([sidebarContent]) beside Home
 * ([content]). [drawerState] opens and closes it; Back while it is open
 * calls [onDismiss].
 */
@Composable
fun SettingsSidebar(
    drawerState: DrawerState,
    onDismiss: () -> Unit,
    sidebarContent: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Back closes the sidebar first; only a closed sidebar lets Back reach Home.
    BackHandler(enabled = drawerState.isOpen) { onDismiss() }

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet { sidebarContent() }
        },
        drawerState = drawerState,
        // Swipes only close an open sidebar; it is opened from Home's settings button, so a
        // horizontal swipe in Home's lists never pulls it out.
        gesturesEnabled = drawerState.isOpen,
        content = content,
    )
}
