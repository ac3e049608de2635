/*
 * Stores the theme choice by enum name in the same preferences file that holds the language.
 */
package org.taltador.pocketcheck.data

import android.content.Context

/**
 * The theme choice. It is kept in the app's preferences, where MainActivity reads it at start.
 */
enum class AppTheme {
    SYSTEM, LIGHT, DARK;

    companion object {
        private const val KEY_THEME = "theme"

        fun load(context: Context): AppTheme {
            val name = context.getSharedPreferences(LanguagePreferences.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_THEME, null)
            // An absent or unknown stored name, such as one left after an entry is renamed, falls
            // back to SYSTEM.
            return entries.firstOrNull { it.name == name } ?: SYSTEM
        }

        /**
         * apply writes to disk in the background, while a later load in the same process sees the
         * new value at once.
         */
        fun save(context: Context, theme: AppTheme) {
            context.getSharedPreferences(LanguagePreferences.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_THEME, theme.name).apply()
        }
    }
}
