/*
 * Gives callers one entry point to item storage: the Flow fields are taken from ItemDao once, when
 * the repository is built, and each suspend method forwards a single write or lookup. Only insert,
 * toggleUsageStatus, reorderItems and enableAllItems work out new values before they call the DAO,
 * covering display order, usage timestamps and the enable time.
 */
package org.taltador.pocketcheck.data.repository

import kotlinx.coroutines.flow.Flow
import org.taltador.pocketcheck.data.local.ItemDao
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.model.ProfileItemCount

class ItemRepository(private val itemDao: ItemDao) {

    val allItems: Flow<List<Item>> = itemDao.getAllItems()
    val itemsInUse: Flow<List<Item>> = itemDao.getItemsInUse()
    val archivedItems: Flow<List<Item>> = itemDao.getArchivedItems()
    val upcomingItems: Flow<List<Item>> = itemDao.getUpcomingItems()
    val inUseCountByProfile: Flow<List<ProfileItemCount>> = itemDao.getInUseCountByProfile()

    fun getItemsByProfile(profileId: Long): Flow<List<Item>> {
        return itemDao.getItemsByProfile(profileId)
    }

    fun getArchivedItemsByProfile(profileId: Long): Flow<List<Item>> {
        return itemDao.getArchivedItemsByProfile(profileId)
    }

    suspend fun getItemById(id: Long): Item? {
        return itemDao.getItemById(id)
    }

    suspend fun insert(item: Item): Long {
        val maxOrder = itemDao.getMaxDisplayOrderByProfile(item.profileId)
        // Any displayOrder on the given item is replaced: if the profile's highest order is 4 the
        // new item gets 5, and if the profile has no items (null) it gets 0.
        val newItem = item.copy(displayOrder = (maxOrder ?: -1) + 1)
        return itemDao.insert(newItem)
    }

    suspend fun update(item: Item) {
        itemDao.update(item)
    }

    suspend fun delete(item: Item) {
        itemDao.delete(item)
    }

    suspend fun toggleUsageStatus(item: Item) {
        val newStatus = !item.isInUse
        // The new status comes from the passed item's flag, not from a fresh read; turning an item
        // on stamps the current time, and turning it off passes null.
        val lastUsedAt = if (newStatus) System.currentTimeMillis() else null
        itemDao.updateUsageStatus(item.id, newStatus, lastUsedAt)
    }

    suspend fun reorderItems(itemIds: List<Long>) {
        // Each id gets its list index as its display order, with one DAO call per id; for example
        // [7, 3] gives 7 the order 0 and 3 the order 1, and ids left out keep their old order.
        itemIds.forEachIndexed { index, id ->
            itemDao.updateDisplayOrder(id, index)
        }
    }

    suspend fun archiveItem(item: Item) {
        itemDao.updateArchiveStatus(item.id, true)
    }

    suspend fun unarchiveItem(item: Item) {
        itemDao.updateArchiveStatus(item.id, false)
    }

    suspend fun updateScheduledAt(id: Long, scheduledAt: Long?) {
        itemDao.updateScheduledAt(id, scheduledAt)
    }

    suspend fun enableAllItems(profileId: Long) {
        // One timestamp is taken here and passed once for the whole profile.
        itemDao.enableAllByProfile(profileId, System.currentTimeMillis())
    }
}
