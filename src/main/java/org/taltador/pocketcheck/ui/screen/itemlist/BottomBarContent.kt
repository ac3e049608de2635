/*
 * Builds the item list's bottom app bar with no actions, only a floating button that asks the view
 * model to show its add-item dialog.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.taltador.pocketcheck.R

/**
 * The item list's bottom bar, holding the add-item button.
 */
@Composable
internal fun BottomBarContent(viewModel: ItemListViewModel) {
    BottomAppBar(
        actions = {},
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.showAddDialog() }) {
                // The content description gives the icon-only button its spoken label.
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.add_item))
            }
        }
    )
}
