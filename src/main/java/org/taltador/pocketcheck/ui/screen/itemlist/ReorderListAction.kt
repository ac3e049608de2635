/*
 * Handles a drag-and-drop move by passing the source and target positions, as lazy list indices,
 * to the view model's reorderItems so that the new order is stored there.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.foundation.lazy.LazyListItemInfo
import kotlinx.coroutines.CoroutineScope

/**
 * `rememberReorderableLazyListState` の `onMove`。
 * D&Dの順序をViewModelに反映する。
 */
internal class ReorderListAction(
    private val viewModel: ItemListViewModel
) : suspend (CoroutineScope, LazyListItemInfo, LazyListItemInfo) -> Unit {
    override suspend fun invoke(
        scope: CoroutineScope,
        from: LazyListItemInfo,
        to: LazyListItemInfo
    ) {
        viewModel.reorderItems(from.index, to.index)
    }
}
