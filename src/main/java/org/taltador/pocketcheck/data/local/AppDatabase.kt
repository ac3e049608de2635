/*
 * Defines the Room database of items and profiles and seeds a new database with a default profile.
 * Room calls the callback's onCreate only when the database file is first created, not on later
 * opens, so the seed row is written exactly once.
 */
package org.taltador.pocketcheck.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.model.Profile

/**
 * Version 1 with schema export turned off.
 */
@Database(entities = [Item::class, Profile::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun itemDao(): ItemDao

    abstract fun profileDao(): ProfileDao

    companion object {
        /**
         * A new database starts with the default profile, id 1, which the app falls back to.
         */
        fun create(context: Context): AppDatabase {
            // Resolved in the context's current language at build time and then stored, so the
            // name stays in the language in use when the database was first created.
            val defaultName = context.getString(R.string.default_profile_name)
            return Room.databaseBuilder(context, AppDatabase::class.java, "pocketcheck.db")
                .addCallback(object : Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        // Seeds id 1 with displayOrder 0, isDefault 1 and the alarm off at 08:00
                        // with days 0 (no weekdays); the name and creation time bind to the two
                        // placeholders.
                        db.execSQL(
                            "INSERT INTO profiles (id, name, displayOrder, isDefault, createdAt, alarmEnabled, " +
                                "alarmHour, alarmMinute, alarmDays) VALUES (1, ?, 0, 1, ?, 0, 8, 0, 0)",
                            arrayOf<Any>(defaultName, System.currentTimeMillis())
                        )
                    }
                })
                .build()
        }
    }
}
