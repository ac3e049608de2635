/*
 * Holds the app's single database, settings store and repositories, each built lazily on first use
 * and shared by every activity through the application object.
 */
package org.taltador.pocketcheck

import android.app.Application
import org.taltador.pocketcheck.data.local.AppDatabase
import org.taltador.pocketcheck.data.local.SettingsDataStore
import org.taltador.pocketcheck.data.repository.ItemRepository
import org.taltador.pocketcheck.data.repository.ProfileRepository
import org.taltador.pocketcheck.data.repository.SettingsRepository

/**
 * Builds the database, the settings store and the repositories once for the whole app.
 */
class PocketCheckApplication : Application() {

    /**
     * Built on first access, not at process start; by lazy is synchronized by default, so one
     * instance results even across threads.
     */
    val database: AppDatabase by lazy { AppDatabase.create(this) }
    val settingsDataStore: SettingsDataStore by lazy { SettingsDataStore(this) }
    val itemRepository: ItemRepository by lazy { ItemRepository(database.itemDao()) }
    /**
     * Takes both DAOs, sharing the database's item DAO with itemRepository.
     */
    val profileRepository: ProfileRepository by lazy { ProfileRepository(database.profileDao(), database.itemDao()) }
    val settingsRepository: SettingsRepository by lazy { SettingsRepository(settingsDataStore) }
}
