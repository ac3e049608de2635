/*
 * Connects the settings screen to SettingsRepository. The repository's settings flow is exposed as
 * a StateFlow that the UI collects. Each update call launches one repository write in
 * viewModelScope. A written value reaches the screen only when it comes back through the
 * repository's flow, because nothing is kept here. The companion factory exists because the
 * constructor needs the repository.
 */
package org.taltador.pocketcheck.ui.screen.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.taltador.pocketcheck.data.model.Settings
import org.taltador.pocketcheck.data.repository.SettingsRepository

class SettingsViewModel(private val settingsRepository: SettingsRepository) : ViewModel() {

    /**
     * Until the repository emits, collectors see a default Settings(). The upstream stays alive
     * for five seconds after the last collector leaves, so a collector that returns within that
     * time, such as across a rotation, reuses the same subscription.
     */
    val settings: StateFlow<Settings> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Settings())

    fun updateReminderEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.updateReminderEnabled(enabled) }
    }

    fun updateReminderIntervalMinutes(minutes: Int) {
        viewModelScope.launch { settingsRepository.updateReminderIntervalMinutes(minutes) }
    }

    fun updateQuietTimeEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.updateQuietTimeEnabled(enabled) }
    }

    fun updateQuietTimeStart(hour: Int, minute: Int) {
        viewModelScope.launch { settingsRepository.updateQuietTimeStart(hour, minute) }
    }

    fun updateQuietTimeEnd(hour: Int, minute: Int) {
        viewModelScope.launch { settingsRepository.updateQuietTimeEnd(hour, minute) }
    }

    fun updatePersistentNotificationEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.updatePersistentNotificationEnabled(enabled) }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a SettingsViewModel, so it must only be
         * used to request that class. The unchecked cast lets any other request through until the
         * result is used.
         */
        fun factory(settingsRepository: SettingsRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(settingsRepository) as T
        }
    }
}
