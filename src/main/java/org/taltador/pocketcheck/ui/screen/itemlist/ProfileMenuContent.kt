/*
 * Builds the entries of the profile dropdown menu. Each entry first clears showProfileMenu and
 * then raises its own dialog flag, so the menu closes as the dialog is requested. The dialogs are
 * driven by whatever observes these flags.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Profile

/**
 * Dropdown menu content for profile operations (rename, delete).
 */
internal class ProfileMenuContent(
    private val showProfileMenu: MutableState<Boolean>,
    private val showRenameDialog: MutableState<Boolean>,
    private val currentProfile: State<Profile?>,
    private val showDeleteProfileDialog: MutableState<Boolean>,
) {
    /**
     * This is a ColumnScope extension, so it can only be invoked with a column scope as receiver,
     * such as the content lambda of DropdownMenu in TitleContent.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.rename_profile)) },
            onClick = {
                showProfileMenu.value = false
                showRenameDialog.value = true
            },
        )
        // Hide the delete option only for the default profile
        val profile = currentProfile.value
        // A null profile still shows the delete entry. Only a loaded profile with isDefault true
        // hides it, so a default profile offers rename alone.
        if (profile == null || !profile.isDefault) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.delete_profile)) },
                onClick = {
                    showProfileMenu.value = false
                    showDeleteProfileDialog.value = true
                },
            )
        }
    }
}
