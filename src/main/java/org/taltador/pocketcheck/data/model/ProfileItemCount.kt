/*
 * Plain holder pairing a profile id with an item count.
 */
package org.taltador.pocketcheck.data.model

data class ProfileItemCount(
    val profileId: Long,
    val count: Int,
)
