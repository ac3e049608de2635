/*
 * Backs the upcoming screen. The repository's upcoming items are held as a StateFlow that starts
 * from an empty list. Toggle, edit and delete each launch a repository write in viewModelScope,
 * and the list changes only when the repository's flow emits again. The companion factory passes
 * the repository to the constructor.
 */
package org.taltador.pocketcheck.ui.screen.upcoming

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

class UpcomingViewModel(private val itemRepository: ItemRepository) : ViewModel() {

    val upcomingItems: StateFlow<List<Item>> = itemRepository.upcomingItems
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun toggleUsageStatus(item: Item) {
        viewModelScope.launch { itemRepository.toggleUsageStatus(item) }
    }

    /** A null image path keeps the item's image; everything else is as given. */
    fun updateItem(item: Item, name: String, location: String, imagePath: String?, scheduledAt: Long?) {
        viewModelScope.launch {
            itemRepository.update(
                item.copy(name = name, location = location, imagePath = imagePath ?: item.imagePath, scheduledAt = scheduledAt)
            )
        }
    }

    fun deleteItem(item: Item) {
        viewModelScope.launch {
            // The file call comes first in the same coroutine, so the row delete starts only after
            // it returns. A null path leaves the file system untouched.
            ImageUtils.deleteImage(item.imagePath)
            itemRepository.delete(item)
        }
    }

    companion object {
        fun factory(itemRepository: ItemRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = UpcomingViewModel(itemRepository) as T
        }
    }
}
