/*
 * Draws one lazy list entry by wrapping the item at the given index in a reorderable item that is
 * tied to the shared reorder state, and passes the dragging flag to that item's row content.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState
import org.taltador.pocketcheck.data.model.Item

/**
 * LazyListScope.itemsのitemContent。各アイテムを並べ替え可能な行として描画する。
 */
internal class ItemsItemContent(
    private val items: List<Item>,
    private val reorderableLazyListState: ReorderableLazyListState,
    private val onRequestNotificationPermission: ((Boolean) -> Unit) -> Unit,
    private val viewModel: ItemListViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The item's id serves as the reorder key, so it has to match the key the list itself uses
        // for that item.
        scope.ReorderableItem(
            state = reorderableLazyListState,
            key = item.id
        ) { isDragging ->
            ReorderableItemContent(
                item, isDragging, onRequestNotificationPermission, viewModel
            )
        }
    }
}
