/*
 * Renders the delete confirmation dialog's message, putting the name of the item in the shared
 * pending-delete state into the message resource.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Item

/**
 * 削除確認ダイアログ本文
 */
internal class DeleteConfirmText(
    private val itemToDelete: State<Item?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A blank name falls back to the no-name string, and with no pending item the argument is
        // an empty string.
        Text(stringResource(R.string.delete_confirm_message, itemToDelete.value?.name?.ifBlank { stringResource(R.string.item_no_name) } ?: ""))
    }
}
