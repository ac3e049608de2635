/*
 * Defines the Room entity for the profiles table, holding display order, a default flag and
 * per-profile alarm settings.
 */
package org.taltador.pocketcheck.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt is read from the system clock when the object is built; the alarm defaults to 8:00,
 * disabled.
 */
@Entity(tableName = "profiles")
data class Profile(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val displayOrder: Int = 0,
    val isDefault: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val alarmEnabled: Boolean = false,
    val alarmHour: Int = 8,
    val alarmMinute: Int = 0,
    val alarmDays: Int = 0,
)
