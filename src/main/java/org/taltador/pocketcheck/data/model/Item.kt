package org.taltador.pocketcheck.data.model

/**
 * Defaults give id 0 and profileId 1; lastUsedAt, imagePath and scheduledAt may be null.
 */
data class Item(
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
