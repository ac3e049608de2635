/*
 * Shows the current profile's name as the top bar title, falling back to "PocketCheck" while the
 * profile is null, and anchors the profile dropdown to it. A long-press sets showProfileMenu,
 * which expands the menu; dismissing it or choosing an entry clears the flag. The same state
 * objects are handed to ProfileMenuContent, so its entries can close this menu and request the
 * rename or delete dialogs.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.taltador.pocketcheck.data.model.Profile

/**
 * Title composable showing the current profile name.
 * - Tap: No action
 * - Long-press: Open profile menu for management
 */
internal class TitleContent(
    private val showProfileMenu: MutableState<Boolean>,
    private val currentProfile: State<Profile?>,
    private val showRenameDialog: MutableState<Boolean>,
    private val showDeleteProfileDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // combinedClickable requires an onClick, so an empty lambda keeps taps a no-op while the
        // long-press is still handled.
        @OptIn(ExperimentalFoundationApi::class)
        Box(
            modifier =
                Modifier.combinedClickable(
                    onClick = { },
                    onLongClick = { showProfileMenu.value = true },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(text = currentProfile.value?.name ?: "PocketCheck")
            DropdownMenu(
                expanded = showProfileMenu.value,
                onDismissRequest = { showProfileMenu.value = false },
            ) {
                // invoke is a ColumnScope extension, so run with this@DropdownMenu passes the
                // menu's own scope as its receiver.
                ProfileMenuContent(
                    showProfileMenu = showProfileMenu,
                    showRenameDialog = showRenameDialog,
                    currentProfile = currentProfile,
                    showDeleteProfileDialog = showDeleteProfileDialog,
                ).run { this@DropdownMenu.invoke() }
            }
        }
    }
}
