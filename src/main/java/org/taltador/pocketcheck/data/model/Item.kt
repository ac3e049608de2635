/*
 * Defines the Room entity stored as rows of the items table, each item tied to a profile through
 * profileId.
 */
package org.taltador.pocketcheck.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert; profileId defaults to 1.
 */
@Entity(tableName = "items")
data class Item(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val location: String,
    val isInUse: Boolean = false,
    val lastUsedAt: Long? = null,
    val imagePath: String? = null,
    val displayOrder: Int = 0,
    val isArchived: Boolean = false,
    val profileId: Long = 1,
    val scheduledAt: Long? = null,
)
