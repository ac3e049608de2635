/*
 * Draws the body of the item list screen from state that the caller holds and passes in. It shows
 * one of three views: an empty-state message, nothing while loading, or a reorderable list. It
 * then adds up to five dialogs, each shown by a flag or a nullable value from the caller. Button
 * presses go to ItemListViewModel methods or to the caller's setter callbacks. The only state kept
 * here is the text being typed in the rename field.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.model.Profile
import org.taltador.pocketcheck.ui.component.AddItemDialog
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Main content area: LazyColumn or empty-state text,
 * plus all dialogs (delete confirmation, add/edit, rename, delete-profile, enable-all).
 */
@Composable
fun ItemListContent(
    innerPadding: PaddingValues,
    viewModel: ItemListViewModel,
    items: List<Item>,
    isLoading: Boolean,
    itemToDelete: Item?,
    showAddDialog: Boolean,
    editingItem: Item?,
    capturedImageUri: Uri?,
    pendingImagePath: String?,
    isImageCleared: Boolean,
    allProfiles: List<Profile>,
    currentProfileId: Long,
    showRenameDialog: Boolean,
    setShowRenameDialog: (Boolean) -> Unit,
    currentProfile: Profile?,
    showDeleteProfileDialog: Boolean,
    setShowDeleteProfileDialog: (Boolean) -> Unit,
    showEnableAllDialog: Boolean,
    setShowEnableAllDialog: (Boolean) -> Unit,
    onRequestNotificationPermission: ((Boolean) -> Unit) -> Unit,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    tempImageUri: Uri?
) {
    // The branch order matters. The first branch needs loading to be finished, so an empty list
    // that is still loading falls through to the second branch, and the empty-state text only
    // appears once loading has finished.
    when {
        // For example, items = [] and isLoading = false lands here, while items = [] and isLoading
        // = true goes to the next branch.
        items.isEmpty() && !isLoading -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                // The text is centred in a Box that fills the padded area.
                Text(
                    text = stringResource(R.string.empty_item_list),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // This branch is reached only when the list is empty and isLoading is true. It draws
        // nothing, but the dialogs below are still composed.
        items.isEmpty() -> {
            // Still loading
        }
        else -> {
            // This state is remembered inside the else branch. When items becomes empty the branch
            // leaves composition and the state is dropped, so the scroll position starts again
            // from the top when rows return. The reorder state uses the same instance, so drag
            // positions match what the column scrolls.
            val lazyListState = rememberLazyListState()
            // onMove passes positions, not ids, to reorderItems. These match positions in items only
            // because the LazyColumn holds nothing but these rows, with no header or footer.
            // Adding other entries would shift the indices.
            val reorderableState = rememberReorderableLazyListState(
                lazyListState = lazyListState,
                onMove = ReorderListAction(viewModel)
            )

            // The 16.dp content padding goes inside the scrolling area, on top of the scaffold's
            // innerPadding, and rows are spaced 8.dp apart.
            LazyColumn(
                state = lazyListState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This is built each time the LazyColumn content runs, then called once per
                // visible index with the row's LazyItemScope as this.
                val itemContent = ItemsItemContent(items, reorderableState, onRequestNotificationPermission, viewModel)
                // Keys come from each Item's id. LazyColumn needs keys to be unique within the
                // list, and it relies on them to keep a row's state attached while rows are
                // dragged.
                items(
                    count = items.size,
                    key = ItemsKeyLookup({ it.id }, items),
                    contentType = ItemsContentTypeLookup(ItemsDefaultContentType, items)
                ) { index ->
                    itemContent(this, index)
                }
            }
        }
    }

    // Delete confirmation dialog
    itemToDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissDeleteConfirmation() },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteItem(item)
                        viewModel.dismissDeleteConfirmation()
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    // Confirm deletes the item captured by let and then calls
                    // dismissDeleteConfirmation, the same call that Cancel and taps outside the
                    // dialog use.
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissDeleteConfirmation() }) {
                    // Cancel only dismisses. The item stays in the list.
                    Text(stringResource(R.string.cancel))
                }
            },
            title = {
                Text(stringResource(R.string.delete_item_title))
            },
            text = {
                Text(stringResource(R.string.delete_item_message))
            }
        )
    }

    // Add Item Dialog
    if (showAddDialog) {
        // A non-null editingItem means the dialog edits an existing item, and a null one means it
        // adds a new item. The same dialog serves both cases. Its onDelete calls deleteItem
        // directly, without going through the itemToDelete confirmation above.
        AddItemDialog(
            item = editingItem,
            onDismiss = { viewModel.dismissDialog() },
            onConfirm = { name, location, imagePath, profileId, scheduledAt ->
                if (editingItem != null) {
                    // The original editingItem is passed along with the new field values, so the
                    // view model gets both the old item and the edits.
                    viewModel.updateItem(editingItem, name, location, imagePath, profileId, scheduledAt)
                } else {
                    // Only the entered values are passed here. No existing item is involved.
                    viewModel.addItem(name, location, imagePath, profileId, scheduledAt)
                }
            },
            onDelete = { item -> viewModel.deleteItem(item) },
            onCameraClick = { cameraLauncher.launch(tempImageUri!!) },
            capturedImageUri = capturedImageUri,
            pendingImagePath = pendingImagePath,
            onClearImage = { viewModel.clearImage() },
            isImageCleared = isImageCleared,
            allProfiles = allProfiles,
            currentProfileId = currentProfileId
        )
    }

    // Rename Profile Dialog
    if (showRenameDialog && currentProfile != null) {
        // remember is keyed on currentProfile, so a different Profile value resets the field to
        // that profile's name. The state lives inside this if block, so closing and reopening the
        // dialog starts again from the saved name.
        var profileName by remember(currentProfile) { mutableStateOf(currentProfile.name) }

        AlertDialog(
            onDismissRequest = { setShowRenameDialog(false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (profileName.isNotBlank()) {
                            // The blank check and the trim work together. "   " keeps Save
                            // disabled and does nothing, while "  Work " is saved as "Work".
                            viewModel.renameProfile(currentProfile, profileName.trim())
                            // The dialog closes only after a save with a non-blank name.
                            setShowRenameDialog(false)
                        }
                    },
                    enabled = profileName.isNotBlank()
                ) {
                    // The Save button's enabled flag uses the same isNotBlank test as the click
                    // handler.
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = {
                TextButton(onClick = { setShowRenameDialog(false) }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.rename_profile)) },
            text = {
                OutlinedTextField(
                    value = profileName,
                    onValueChange = { profileName = it },
                    label = { Text(stringResource(R.string.profile_name)) },
                    singleLine = true
                )
            }
        )
    }

    // Delete Profile Dialog
    if (showDeleteProfileDialog && currentProfile != null) {
        // Shown only while currentProfile is non-null. Its name fills the confirmation message,
        // and deleteProfile receives the profile.
        AlertDialog(
            onDismissRequest = { setShowDeleteProfileDialog(false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteProfile(currentProfile)
                        setShowDeleteProfileDialog(false)
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    // The delete button uses the theme's error colour, as the item delete
                    // confirmation does.
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { setShowDeleteProfileDialog(false) }) {
                    // Cancel and taps outside the dialog both only clear the flag, through the
                    // caller's setter.
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_profile)) },
            text = {
                Text(stringResource(R.string.delete_profile_confirm, currentProfile.name))
            }
        )
    }

    // Enable All Confirm Dialog
    if (showEnableAllDialog) {
        // Confirming passes a callback to onRequestNotificationPermission rather than calling the
        // view model directly.
        AlertDialog(
            onDismissRequest = { setShowEnableAllDialog(false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        onRequestNotificationPermission {
                            // enableAllItems runs whenever the caller calls this callback,
                            // whatever Boolean it is given. If the caller never calls it, nothing
                            // is enabled.
                            viewModel.enableAllItems()
                        }
                        setShowEnableAllDialog(false)
                    }
                ) {
                    // The dialog is closed straight after the permission request is handed off, so
                    // it may already be gone before enableAllItems runs.
                    Text(stringResource(R.string.enable_all))
                }
            },
            dismissButton = {
                TextButton(onClick = { setShowEnableAllDialog(false) }) {
                    // Cancel only closes the dialog. No permission is requested and no items
                    // change.
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.enable_all_confirm_title)) },
            text = {
                Text(stringResource(R.string.enable_all_confirm_message))
            }
        )
    }
}
