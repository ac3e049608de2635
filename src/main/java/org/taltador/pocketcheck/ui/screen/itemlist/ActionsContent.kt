/*
 * Renders the two action buttons of a top app bar row from state the caller passes in. The
 * enable-all button does nothing itself beyond setting the shared showEnableAllDialog flag to
 * true, so whatever observes that flag must show the confirmation and reset it. The settings
 * button hands the click straight to the onNavigateToSettings callback.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Item

/**
 * Action buttons content for the TopAppBar.
 */
internal class ActionsContent(
    private val allItemsInUse: Boolean,
    private val onNavigateToSettings: () -> Unit,
    private val showEnableAllDialog: MutableState<Boolean>,
    private val items: State<List<Item>>,
) {
    /**
     * Reading items.value here makes the button recompose when the list changes; an empty list
     * disables it even when allItemsInUse is false.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Enable all items button (disabled if empty list or all in use)
        IconButton(
            onClick = { showEnableAllDialog.value = true },
            enabled = items.value.isNotEmpty() && !allItemsInUse,
            content = {
                Icon(
                    Icons.Filled.DoneAll,
                    contentDescription = stringResource(R.string.use_all_items),
                )
            },
        )
        // Settings button
        IconButton(
            onClick = onNavigateToSettings,
            content = { Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings)) },
        )
    }
}
