/*
 * Room DAO for the items table. The Flow queries emit again whenever the table changes, so screens
 * follow edits without reloading, while the suspend methods do single reads and writes. Sorting on
 * displayOrder and then id keeps the order stable when two items share a position. The targeted
 * updates change one or two columns and leave the rest of the row as stored.
 */
package org.taltador.pocketcheck.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.model.ProfileItemCount

/**
 * Lists leave archived items out, except the archived ones, and follow displayOrder.
 */
@Dao
interface ItemDao {

    @Query("SELECT * FROM items WHERE isArchived = 0 ORDER BY displayOrder, id")
    fun getAllItems(): Flow<List<Item>>

    /**
     * Archived items never count as in use, even when their flag is still set.
     */
    @Query("SELECT * FROM items WHERE isInUse = 1 AND isArchived = 0 ORDER BY displayOrder, id")
    fun getItemsInUse(): Flow<List<Item>>

    /**
     * The archived list across every profile.
     */
    @Query("SELECT * FROM items WHERE isArchived = 1 ORDER BY displayOrder, id")
    fun getArchivedItems(): Flow<List<Item>>

    /** Overdue items stay in the list; the screen dims them. */
    @Query("SELECT * FROM items WHERE isArchived = 0 AND scheduledAt IS NOT NULL ORDER BY scheduledAt, id")
    fun getUpcomingItems(): Flow<List<Item>>

    /**
     * One row per profile with at least one item in use; a profile with none is missing rather
     * than listed with zero.
     */
    @Query("SELECT profileId, COUNT(*) AS count FROM items WHERE isInUse = 1 AND isArchived = 0 GROUP BY profileId")
    fun getInUseCountByProfile(): Flow<List<ProfileItemCount>>

    /**
     * Only this profile's non-archived items.
     */
    @Query("SELECT * FROM items WHERE profileId = :profileId AND isArchived = 0 ORDER BY displayOrder, id")
    fun getItemsByProfile(profileId: Long): Flow<List<Item>>

    @Query("SELECT * FROM items WHERE profileId = :profileId AND isArchived = 1 ORDER BY displayOrder, id")
    fun getArchivedItemsByProfile(profileId: Long): Flow<List<Item>>

    /**
     * Null when no row has that id.
     */
    @Query("SELECT * FROM items WHERE id = :id")
    suspend fun getItemById(id: Long): Item?

    /** Null when the profile has no items. */
    @Query("SELECT MAX(displayOrder) FROM items WHERE profileId = :profileId")
    suspend fun getMaxDisplayOrderByProfile(profileId: Long): Int?

    @Insert
    suspend fun insert(item: Item): Long

    /**
     * Writes every column from the given item, matched by its id.
     */
    @Update
    suspend fun update(item: Item)

    @Delete
    suspend fun delete(item: Item)

    /**
     * Changes only the usage flag and time, so a stale item object cannot overwrite other columns.
     */
    @Query("UPDATE items SET isInUse = :isInUse, lastUsedAt = :lastUsedAt WHERE id = :id")
    suspend fun updateUsageStatus(id: Long, isInUse: Boolean, lastUsedAt: Long?)

    @Query("UPDATE items SET displayOrder = :displayOrder WHERE id = :id")
    suspend fun updateDisplayOrder(id: Long, displayOrder: Int)

    /**
     * Archiving keeps the row and its in-use flag; the lists above filter on isArchived.
     */
    @Query("UPDATE items SET isArchived = :isArchived WHERE id = :id")
    suspend fun updateArchiveStatus(id: Long, isArchived: Boolean)

    @Query("UPDATE items SET scheduledAt = :scheduledAt WHERE id = :id")
    suspend fun updateScheduledAt(id: Long, scheduledAt: Long?)

    /**
     * Marks every non-archived item of the profile in use with one shared time.
     */
    @Query("UPDATE items SET isInUse = 1, lastUsedAt = :time WHERE profileId = :profileId AND isArchived = 0")
    suspend fun enableAllByProfile(profileId: Long, time: Long)

    /**
     * Removes the profile's archived items as well.
     */
    @Query("DELETE FROM items WHERE profileId = :profileId")
    suspend fun deleteItemsByProfile(profileId: Long)
}
