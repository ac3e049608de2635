/*
 * Lays out the item list screen as a Material 3 Scaffold whose top bar, bottom bar and body are
 * filled by TopBarContent, BottomBarContent and ItemListContent. The constructor only collects
 * state holders, callbacks and launchers from the caller, and nothing is read until invoke runs
 * during composition. Dialog flags and profile data live in State objects shared with the caller,
 * so a write from one part of the screen is seen by the other parts on the next recomposition.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.model.Profile

/**
 * アイテム一覧画面のScaffold本体
 */
internal class ItemListScreenContent(
    private val showProfileMenu: MutableState<Boolean>,
    private val currentProfile: State<Profile?>,
    private val showRenameDialog: MutableState<Boolean>,
    private val showDeleteProfileDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val allItemsInUse: Boolean,
    private val onNavigateToSettings: () -> Unit,
    private val showEnableAllDialog: MutableState<Boolean>,
    private val items: State<List<Item>>,
    private val viewModel: ItemListViewModel,
    private val onRequestNotificationPermission: ((Boolean) -> Unit) -> Unit,
    private val editingItem: State<Item?>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val tempImageUri: Uri?,
    private val isLoading: State<Boolean>,
    private val itemToDelete: State<Item?>,
    private val showAddDialog: State<Boolean>,
    private val capturedImageUri: State<Uri?>,
    private val pendingImagePath: State<String?>,
    private val isImageCleared: State<Boolean>,
    private val allProfiles: State<List<Profile>>,
    private val currentProfileId: State<Long>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The top bar gets the state holders themselves. The body gets their current values, read
        // here during composition so that changes recompose it, plus setter lambdas that write
        // back into the rename, profile-delete and enable-all dialog flags.
        Scaffold(
            topBar = { TopBarContent(showProfileMenu, currentProfile, showRenameDialog, showDeleteProfileDialog, scope, drawerState, allItemsInUse, onNavigateToSettings, showEnableAllDialog, items) },
            bottomBar = { BottomBarContent(viewModel) },
            content = { innerPadding -> ItemListContent(innerPadding, viewModel, items.value, isLoading.value, itemToDelete.value, showAddDialog.value, editingItem.value, capturedImageUri.value, pendingImagePath.value, isImageCleared.value, allProfiles.value, currentProfileId.value, showRenameDialog.value, { showRenameDialog.value = it }, currentProfile.value, showDeleteProfileDialog.value, { showDeleteProfileDialog.value = it }, showEnableAllDialog.value, { showEnableAllDialog.value = it }, onRequestNotificationPermission, cameraLauncher, tempImageUri) }
        )
    }
}
