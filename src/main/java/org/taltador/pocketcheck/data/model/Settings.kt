/*
 * Plain holder for reminder and quiet-time preferences, with no Room annotations.
 */
package org.taltador.pocketcheck.data.model

/**
 * Defaults give reminders every 90 minutes and quiet time from 22:00 to 8:00, spanning midnight.
 */
data class Settings(
    val reminderEnabled: Boolean = true,
    val reminderIntervalMinutes: Int = 90,
    val quietTimeEnabled: Boolean = true,
    val quietTimeStartHour: Int = 22,
    val quietTimeStartMinute: Int = 0,
    val quietTimeEndHour: Int = 8,
    val quietTimeEndMinute: Int = 0,
    val persistentNotificationEnabled: Boolean = true
)
