/*
 * Reads and writes the app's reminder, quiet-time, notification and last-profile preferences in a
 * Preferences DataStore reached through context.dataStore. The two flows map each stored snapshot
 * into values and fill in defaults for absent keys, so readers see the defaults until something is
 * written. Each update method runs one edit transaction, after which collectors of the flows
 * receive a new emission. All methods share the key names in PreferencesKeys.
 */
package org.taltador.pocketcheck.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.taltador.pocketcheck.data.model.Settings

/**
 * Settings DataStore for app preferences
 */
class SettingsDataStore(private val context: Context) {

    /**
     * Defaults apply per key. For example, if only reminder_interval_minutes = 30 is stored, the
     * result has a 30-minute interval with reminders on and quiet time from 22:00 to 08:00. No
     * range checks are made on stored values.
     */
    val settings: Flow<Settings> = context.dataStore.data.map { preferences ->
        Settings(
            reminderEnabled = preferences[PreferencesKeys.REMINDER_ENABLED] ?: true,
            reminderIntervalMinutes = preferences[PreferencesKeys.REMINDER_INTERVAL_MINUTES] ?: 90,
            quietTimeEnabled = preferences[PreferencesKeys.QUIET_TIME_ENABLED] ?: true,
            quietTimeStartHour = preferences[PreferencesKeys.QUIET_TIME_START_HOUR] ?: 22,
            quietTimeStartMinute = preferences[PreferencesKeys.QUIET_TIME_START_MINUTE] ?: 0,
            quietTimeEndHour = preferences[PreferencesKeys.QUIET_TIME_END_HOUR] ?: 8,
            quietTimeEndMinute = preferences[PreferencesKeys.QUIET_TIME_END_MINUTE] ?: 0,
            persistentNotificationEnabled = preferences[PreferencesKeys.PERSISTENT_NOTIFICATION_ENABLED] ?: true
        )
    }

    /**
     * Falls back to 1L when no profile id has been saved; nothing here checks that a profile with
     * that id exists.
     */
    val lastSelectedProfileId: Flow<Long> = context.dataStore.data.map { preferences ->
        preferences[PreferencesKeys.LAST_SELECTED_PROFILE_ID] ?: 1L
    }

    suspend fun updateReminderEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.REMINDER_ENABLED] = enabled
        }
    }

    suspend fun updateReminderIntervalMinutes(minutes: Int) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.REMINDER_INTERVAL_MINUTES] = minutes
        }
    }

    /**
     * Hour and minute are written in one edit, so a collector never sees the new hour paired with
     * the old minute.
     */
    suspend fun updateQuietTimeStart(hour: Int, minute: Int) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.QUIET_TIME_START_HOUR] = hour
            preferences[PreferencesKeys.QUIET_TIME_START_MINUTE] = minute
        }
    }

    suspend fun updateQuietTimeEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.QUIET_TIME_ENABLED] = enabled
        }
    }

    /**
     * End hour and minute are stored as given in one edit; nothing here compares them with the
     * start time.
     */
    suspend fun updateQuietTimeEnd(hour: Int, minute: Int) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.QUIET_TIME_END_HOUR] = hour
            preferences[PreferencesKeys.QUIET_TIME_END_MINUTE] = minute
        }
    }

    suspend fun updatePersistentNotificationEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.PERSISTENT_NOTIFICATION_ENABLED] = enabled
        }
    }

    suspend fun updateLastSelectedProfileId(profileId: Long) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.LAST_SELECTED_PROFILE_ID] = profileId
        }
    }

    /**
     * These strings are the stored identifiers, so changing a name or a key's type leaves earlier
     * values for that setting unread.
     */
    private object PreferencesKeys {
        val REMINDER_ENABLED = booleanPreferencesKey("reminder_enabled")
        val REMINDER_INTERVAL_MINUTES = intPreferencesKey("reminder_interval_minutes")
        val QUIET_TIME_ENABLED = booleanPreferencesKey("quiet_time_enabled")
        val QUIET_TIME_START_HOUR = intPreferencesKey("quiet_time_start_hour")
        val QUIET_TIME_START_MINUTE = intPreferencesKey("quiet_time_start_minute")
        val QUIET_TIME_END_HOUR = intPreferencesKey("quiet_time_end_hour")
        val QUIET_TIME_END_MINUTE = intPreferencesKey("quiet_time_end_minute")
        val PERSISTENT_NOTIFICATION_ENABLED = booleanPreferencesKey("persistent_notification_enabled")
        val LAST_SELECTED_PROFILE_ID = longPreferencesKey("last_selected_profile_id")
    }
}
