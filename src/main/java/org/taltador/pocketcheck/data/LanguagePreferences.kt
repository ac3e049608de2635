/*
 * Keeps the language tag in plain preferences and turns it into a localized context for
 * attachBaseContext.
 */
package org.taltador.pocketcheck.data

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app's language: "" follows the system, otherwise a language tag ("en", "ja"). It is read
 * when an activity or service attaches its context, so it is kept in plain preferences.
 */
object LanguagePreferences {
    const val PREFS_NAME = "app_preferences"
    private const val KEY_LANGUAGE = "language"

    /**
     * An unset key reads the same as the system-default choice.
     */
    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "") ?: ""

    fun setLanguage(context: Context, language: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANGUAGE, language).apply()
    }

    /**
     * Returns a context whose resources use the chosen language; the same context for the system
     * default.
     */
    fun wrapContext(context: Context): Context {
        val language = getLanguage(context)
        if (language.isEmpty()) return context
        // Copies the current configuration so the base context's own resources stay unchanged.
        val configuration = Configuration(context.resources.configuration)
        // Locale.forLanguageTag("ja") gives Japanese; only the locale differs from the base
        // configuration.
        configuration.setLocale(Locale.forLanguageTag(language))
        // The returned context carries the changed configuration, so its resources resolve strings
        // in that language.
        return context.createConfigurationContext(configuration)
    }
}
