/*
 * Assembles the item list's top app bar from separate title, navigation and action pieces. Each
 * piece gets the dialog flags, drawer state or item state it needs to open menus and dialogs owned
 * by the screen.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.model.Profile

/**
 * The item list's top bar: the drawer button, the profile title with its long-press menu, and the
 * use-all and settings actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TopBarContent(
    showProfileMenu: MutableState<Boolean>,
    currentProfile: State<Profile?>,
    showRenameDialog: MutableState<Boolean>,
    showDeleteProfileDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    allItemsInUse: Boolean,
    onNavigateToSettings: () -> Unit,
    showEnableAllDialog: MutableState<Boolean>,
    items: State<List<Item>>
) {
    // Each piece is constructed with its inputs and then invoked inside its slot.
    TopAppBar(
        title = { TitleContent(showProfileMenu, currentProfile, showRenameDialog, showDeleteProfileDialog)() },
        navigationIcon = { NavigationIconContent(scope, drawerState)() },
        actions = {
            ActionsContent(allItemsInUse, onNavigateToSettings, showEnableAllDialog, items).run {
                // The actions are invoked with the app bar's row scope as receiver, so they lay
                // out as the bar's action row.
                this@TopAppBar.invoke()
            }
        }
    )
}
