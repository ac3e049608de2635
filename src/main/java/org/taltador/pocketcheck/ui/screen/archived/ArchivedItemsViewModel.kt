/*
 * Exposes the repository's archived items as UI state and forwards restore and delete requests to
 * the repository on the view model's coroutine scope.
 */
package org.taltador.pocketcheck.ui.screen.archived

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.repository.ItemRepository
import org.taltador.pocketcheck.util.ImageUtils

/** The archived items of every profile. */
class ArchivedItemsViewModel(private val itemRepository: ItemRepository) : ViewModel() {

    /**
     * The upstream stays collected for five seconds after the last collector leaves, so a quick
     * rotation does not restart it; the initial value is an empty list.
     */
    val archivedItems: StateFlow<List<Item>> = itemRepository.archivedItems
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun unarchiveItem(item: Item) {
        viewModelScope.launch { itemRepository.unarchiveItem(item) }
    }

    fun deleteItem(item: Item) {
        viewModelScope.launch {
            // The image goes first, while the item still holds its path, and then the row itself.
            ImageUtils.deleteImage(item.imagePath)
            itemRepository.delete(item)
        }
    }

    companion object {
        fun factory(itemRepository: ItemRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ArchivedItemsViewModel(itemRepository) as T
        }
    }
}
