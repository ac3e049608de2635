/*
 * Gives every context one shared preferences DataStore per backing file, held in a process-wide
 * map guarded by its own lock.
 */
package org.taltador.pocketcheck.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File

private val dataStores = mutableMapOf<File, DataStore<Preferences>>()

/**
 * The app's preferences DataStore: one instance per file, as DataStore requires. Keyed by the file
 * rather than held once per process, so an app started again in the same process with other
 * files (as the test host does) gets its own store.
 */
val Context.dataStore: DataStore<Preferences>
    get() {
        // Resolved from the application context, so every context of one app maps to the same
        // file.
        val file = applicationContext.preferencesDataStoreFile("settings")
        // The lock keeps two threads from creating two stores for one file; entries are never
        // removed from the map.
        return synchronized(dataStores) {
            dataStores.getOrPut(file) { PreferenceDataStoreFactory.create { file } }
        }
    }
