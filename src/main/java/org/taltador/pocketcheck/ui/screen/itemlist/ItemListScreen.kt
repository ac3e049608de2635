/*
 * Builds the item list screen by collecting the view model's state flows into Compose state and
 * placing the list content inside a modal navigation drawer. The drawer content and the main
 * content receive the same drawer state, coroutine scope and profile state, so a change made on
 * either side is seen by both. A camera launcher writes each photo to one fixed cache file,
 * exposed through a FileProvider uri, and then hands further processing of the photo to an IO
 * coroutine. Each list row pairs a swipe-to-dismiss card with a drag handle, and every row action
 * is sent to the view model.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.ui.component.ItemCard
import sh.calvin.reorderable.ReorderableCollectionItemScope
import java.io.File
import kotlin.math.abs

/**
 * The usage toggle runs only when the caller invokes the callback it receives through
 * onRequestNotificationPermission, and the Boolean passed to that callback is ignored by the row.
 */
@Composable
fun ItemListScreen(
    viewModel: ItemListViewModel,
    onNavigateToSettings: () -> Unit = {},
    onNavigateToUpcoming: () -> Unit = {},
    onNavigateToArchivedItems: () -> Unit = {},
    onRequestNotificationPermission: ((Boolean) -> Unit) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Tied to this composition and shared with the drawer and the content, so coroutines started
    // from either are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // ── StateFlow 購読 ──
    val items = viewModel.items.collectAsState()
    // The State holders themselves, not their values, are passed down, so the children read .value
    // and recompose on their own.
    val isLoading = viewModel.isLoading.collectAsState()
    val showAddDialog = viewModel.showAddDialog.collectAsState()
    val editingItem = viewModel.editingItem.collectAsState()
    val capturedImageUri = viewModel.capturedImageUri.collectAsState()
    val pendingImagePath = viewModel.pendingImagePath.collectAsState()
    val isImageCleared = viewModel.isImageCleared.collectAsState()
    val itemToDelete = viewModel.itemToDelete.collectAsState()
    val allProfiles = viewModel.allProfiles.collectAsState()
    val currentProfile = viewModel.currentProfile.collectAsState()
    val currentProfileId = viewModel.currentProfileId.collectAsState()
    val inUseCountByProfile = viewModel.inUseCountByProfile.collectAsState()

    // These dialog and menu flags live only in remember, not in the view model, so they reset
    // whenever this composable is recreated.
    val showProfileMenu = remember { mutableStateOf(false) }

    val showRenameDialog = remember { mutableStateOf(false) }
    val showDeleteProfileDialog = remember { mutableStateOf(false) }

    val showEnableAllDialog = remember { mutableStateOf(false) }

    // 全アイテムが使用中かどうかを一度だけ計算
    val allInUse = items.value.isNotEmpty() && items.value.all { it.isInUse }

    // サイドメニューの開閉状態
    val drawerState = rememberDrawerState(
        initialValue = DrawerValue.Closed
    )

    // 一時ファイルとUri
    val file = remember {
        // The file name is fixed, so each new capture overwrites the previous temporary image.
        File(context.cacheDir, "temp_camera_image.jpg")
    }

    // Uri をcomposition中に一度だけ生成
    val uri = remember {
        // getUriForFile throws IllegalArgumentException unless the cache file lies under a path
        // configured for this authority.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    // 撮影アクティビティを起動するランチャー
    // 撮影結果の処理は remember でキャッシュし、IO スレッドの独立したスコープで実行
    // Keyed on viewModel, uri and context, so the callback is rebuilt only when one of them
    // changes.
    val onCameraResult = remember(viewModel, uri, context) {
        { success: Boolean ->
            if (success) {
                // The uri is stored right away on the caller's thread, before the IO work starts.
                viewModel.setCapturedImageUri(uri)

                // 撮影画像の後処理は IO スレッドで実行
                CoroutineScope(Dispatchers.IO).launch {
                    // The work runs in a fresh CoroutineScope, not in the composition scope, so
                    // leaving the screen does not cancel it, and the value returned by
                    // SaveCapturedImage is invoked with this coroutine's scope.
                    SaveCapturedImage(context, uri, viewModel)(this)
                }
            }
        }
    }
    // TakePicture reports true only when the camera app saved an image to the uri it was launched
    // with. The content launches it with tempImageUri.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture(), onCameraResult)

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ItemListScreenDrawerContent(
                viewModel = viewModel,
                scope = scope,
                drawerState = drawerState,
                context = context,
                onNavigateToUpcoming = onNavigateToUpcoming,
                onNavigateToArchived = onNavigateToArchivedItems,
                allProfiles = allProfiles,
                currentProfileId = currentProfileId,
                inUseCountByProfile = inUseCountByProfile
            )
        },
        modifier = modifier
    ) {
        // ItemListScreenContent is called with every shared holder, and the value it returns is
        // invoked at once inside the drawer body.
        ItemListScreenContent(
            viewModel = viewModel,
            items = items,
            isLoading = isLoading,
            showAddDialog = showAddDialog,
            editingItem = editingItem,
            capturedImageUri = capturedImageUri,
            pendingImagePath = pendingImagePath,
            isImageCleared = isImageCleared,
            itemToDelete = itemToDelete,
            allProfiles = allProfiles,
            currentProfile = currentProfile,
            currentProfileId = currentProfileId,
            allItemsInUse = allInUse,
            scope = scope,
            drawerState = drawerState,
            tempImageUri = uri,
            cameraLauncher = launcher,
            onNavigateToSettings = onNavigateToSettings,
            onRequestNotificationPermission = onRequestNotificationPermission,
            showRenameDialog = showRenameDialog,
            showDeleteProfileDialog = showDeleteProfileDialog,
            showEnableAllDialog = showEnableAllDialog,
            showProfileMenu = showProfileMenu
        )()
    }
}

// ========== サブComposable群 ==========

/**
 * スワイプ可能なアイテムカード
 *
 * 右スワイプ: アーカイブ
 * 左スワイプ: 削除
 */
@Composable
private fun SwipeableItemCard(
    item: Item,
    isDragging: Boolean,
    onToggleUsage: () -> Unit,
    onClick: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // スワイプ閾値（80dp）
    val swipeThresholdPx = LocalDensity.current.run { 80.dp.toPx() }
    // confirmValueChange から現在の offset を取得するための holder
    // LaunchedEffect で SwipeToDismissBoxState を設定する
    var swipeStateHolder by remember { mutableStateOf<SwipeToDismissBoxState?>(null) }

    // Until the LaunchedEffect below fills swipeStateHolder, the offset reads as 0, so every swipe
    // is refused. After that, a swipe must travel at least 80dp: at density 2.5 that is 200px, so
    // a 150px swipe returns false and the card snaps back.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { dismissValue ->
            val offset = swipeStateHolder?.requireOffset()?.let { abs(it) } ?: 0f
            when (dismissValue) {
                // Returning true lets the card stay dismissed after it is archived.
                SwipeToDismissBoxValue.StartToEnd -> {
                    if (offset >= swipeThresholdPx) {
                        onArchive()
                        true
                    } else {
                        false // スワイプをキャンセルしてリセット
                    }
                }
                SwipeToDismissBoxValue.EndToStart -> {
                    if (offset >= swipeThresholdPx) {
                        // 削除実行（カードは元の位置に戻す）
                        onDelete()
                        // Returning false returns the card to its place even after onDelete runs,
                        // which leaves the outcome to the confirmation shown from the row's
                        // onDelete.
                        false
                    } else {
                        false
                    }
                }
                // Settling is never confirmed as a value change.
                SwipeToDismissBoxValue.Settled -> false
            }
        },
        positionalThreshold = { totalDistance -> totalDistance * 0.7f }
    )

    // swipeStateHolder を最新の state で更新
    LaunchedEffect(dismissState) {
        // The holder is assigned after the first composition, which is why confirmValueChange has
        // to handle a null holder.
        swipeStateHolder = dismissState
    }

    // The background depends on dismissDirection, so its colour and icon follow the side the user
    // is dragging toward.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            val direction = dismissState.dismissDirection
            val color = when (direction) {
                // The secondary colour marks archive and the error colour marks delete. Any other
                // direction leaves the background transparent.
                SwipeToDismissBoxValue.StartToEnd -> MaterialTheme.colorScheme.secondary // アーカイブ
                SwipeToDismissBoxValue.EndToStart -> MaterialTheme.colorScheme.error // 削除
                else -> Color.Transparent
            }
            val icon = when (direction) {
                SwipeToDismissBoxValue.StartToEnd -> Icons.Outlined.Archive
                SwipeToDismissBoxValue.EndToStart -> Icons.Default.Delete
                else -> null
            }
            // アイコンの配置を方向に応じて変更
            val alignment = when (direction) {
                SwipeToDismissBoxValue.StartToEnd -> Alignment.CenterStart
                SwipeToDismissBoxValue.EndToStart -> Alignment.CenterEnd
                else -> Alignment.CenterStart
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .background(color)
                    .padding(horizontal = 20.dp),
                contentAlignment = alignment
            ) {
                // While settled there is no icon, so only the transparent background shows.
                if (icon != null) {
                    Icon(
                        icon,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
        },
        content = {
            ItemCard(
                item = item,
                onToggleUsage = onToggleUsage,
                onClick = onClick,
                modifier = modifier,
                elevated = isDragging
            )
        }
    )
}

/**
 * One row of the reorderable list: the swipeable card and its drag handle. A tap edits the item,
 * the switch toggles its use after asking for notification permission, a right swipe archives it
 * and a left swipe asks before deleting it.
 */
@Composable
internal fun ReorderableCollectionItemScope.ReorderableItemContent(
    item: Item,
    isDragging: Boolean,
    onRequestNotificationPermission: ((Boolean) -> Unit) -> Unit,
    viewModel: ItemListViewModel
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the card all the width the drag handle does not use.
        Box(modifier = Modifier.weight(1f)) {
            SwipeableItemCard(
                item = item,
                isDragging = isDragging,
                onToggleUsage = { onRequestNotificationPermission { viewModel.toggleUsageStatus(item) } },
                onClick = { viewModel.showEditDialog(item) },
                onArchive = { viewModel.archiveItem(item) },
                onDelete = { viewModel.showDeleteConfirmation(item) }
            )
        }
        // Reordering starts only from this icon, so horizontal swipes on the card stay with
        // SwipeToDismissBox. Because the padding comes after draggableHandle in the chain, the
        // padded area also counts as part of the handle.
        Icon(
            Icons.Default.DragHandle,
            contentDescription = stringResource(R.string.drag_handle),
            modifier = Modifier.draggableHandle().padding(start = 8.dp)
        )
    }
}
