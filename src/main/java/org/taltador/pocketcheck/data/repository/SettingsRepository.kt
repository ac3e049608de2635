/*
 * Passes straight through to SettingsDataStore: the settings Flow is exposed as is, and each
 * update forwards its arguments unchanged, with no range checks here on minutes, hours or interval
 * values.
 */
package org.taltador.pocketcheck.data.repository

import kotlinx.coroutines.flow.Flow
import org.taltador.pocketcheck.data.local.SettingsDataStore
import org.taltador.pocketcheck.data.model.Settings

class SettingsRepository(private val settingsDataStore: SettingsDataStore) {

    val settings: Flow<Settings> = settingsDataStore.settings

    suspend fun updateReminderEnabled(enabled: Boolean) {
        settingsDataStore.updateReminderEnabled(enabled)
    }

    suspend fun updateReminderIntervalMinutes(minutes: Int) {
        settingsDataStore.updateReminderIntervalMinutes(minutes)
    }

    suspend fun updateQuietTimeEnabled(enabled: Boolean) {
        settingsDataStore.updateQuietTimeEnabled(enabled)
    }

    /**
     * The start and end of quiet time are set by separate calls, and each one takes hour and
     * minute together.
     */
    suspend fun updateQuietTimeStart(hour: Int, minute: Int) {
        settingsDataStore.updateQuietTimeStart(hour, minute)
    }

    suspend fun updateQuietTimeEnd(hour: Int, minute: Int) {
        settingsDataStore.updateQuietTimeEnd(hour, minute)
    }

    suspend fun updatePersistentNotificationEnabled(enabled: Boolean) {
        settingsDataStore.updatePersistentNotificationEnabled(enabled)
    }
}
