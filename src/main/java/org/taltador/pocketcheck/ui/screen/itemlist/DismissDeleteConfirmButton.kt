/*
 * Supplies the delete confirmation dialog's cancel button: a text button with the cancel label
 * whose click calls the view model's dismissDeleteConfirmation, and which holds no state of its
 * own.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.taltador.pocketcheck.R

/**
 * 削除確認ダイアログのdismissButton
 */
internal class DismissDeleteConfirmButton(
    private val viewModel: ItemListViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                viewModel.dismissDeleteConfirmation()
            }
        ) {
            Text(stringResource(R.string.cancel))
        }
    }
}
