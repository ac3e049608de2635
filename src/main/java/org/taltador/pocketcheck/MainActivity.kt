/*
 * Hosts the app's Compose navigation and keeps three pieces of background work in step with the
 * stored settings. On each creation it schedules the periodic reminder if the setting is on and
 * calls the profile alarm rescheduler; while the activity is started it starts or stops the status
 * notification service from the combined settings and in-use items. The theme lives in Compose
 * state, loaded synchronously before setContent and changed by the settings callback, so a new
 * choice recolors the screen at once. Notification permission requests pass through one pending
 * callback that the result launcher invokes and then clears.
 */
package org.taltador.pocketcheck

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.taltador.pocketcheck.data.AppTheme
import org.taltador.pocketcheck.data.LanguagePreferences
import org.taltador.pocketcheck.service.ProfileAlarmScheduler
import org.taltador.pocketcheck.service.ReminderScheduler
import org.taltador.pocketcheck.service.StatusNotificationService
import org.taltador.pocketcheck.ui.navigation.NavGraph

class MainActivity : ComponentActivity() {

    /**
     * Compose state: assigning it recomposes the content with the other color scheme.
     */
    private var theme by mutableStateOf(AppTheme.SYSTEM)
    /**
     * Holds the caller's callback between launching the request and receiving the answer.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null

    /**
     * Registered in a field initializer, which runs before the activity is started, as the
     * activity result API requires.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionCallback?.invoke(granted)
        // Cleared so a later result cannot reach a caller that has already been answered.
        permissionCallback = null
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguagePreferences.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as PocketCheckApplication
        val reminderScheduler = ReminderScheduler(this)
        // Read synchronously from preferences so the first frame already has the saved theme.
        theme = AppTheme.load(this)

        lifecycleScope.launch {
            // Only the current settings are needed, so first() takes one value and the coroutine
            // then ends.
            val settings = app.settingsRepository.settings.first()
            if (settings.reminderEnabled) {
                reminderScheduler.scheduleReminder(settings.reminderIntervalMinutes)
            }
        }
        // Runs on every creation, including recreation after a configuration change.
        ProfileAlarmScheduler(this).rescheduleAllAlarms()

        // The status notification runs while it is switched on and items are in use; the service
        // ends itself when none are, and is stopped here when the setting goes off.
        lifecycleScope.launch {
            // Collection stops when the activity stops and restarts on start; the fresh
            // distinctUntilChanged then emits the current pair again, so start can be called again
            // for an unchanged state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                combine(app.settingsRepository.settings, app.itemRepository.itemsInUse) { settings, items ->
                    settings.persistentNotificationEnabled to items.isNotEmpty()
                }.distinctUntilChanged().collect { (enabled, anyInUse) ->
                    if (enabled && anyInUse) {
                        // Examples: (true, true) starts the service and (false, anything) stops
                        // it; (true, false) calls neither here.
                        StatusNotificationService.start(this@MainActivity)
                    } else if (!enabled) {
                        StatusNotificationService.stop(this@MainActivity)
                    }
                }
            }
        }

        setContent {
            // SYSTEM follows the device's dark mode and recomposes when that changes.
            val dark = when (theme) {
                AppTheme.SYSTEM -> isSystemInDarkTheme()
                AppTheme.LIGHT -> false
                AppTheme.DARK -> true
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                // Remembered so the snackbar host and its queue survive recomposition.
                val snackbarHostState = remember { SnackbarHostState() }
                // Repositories and the settings store come from the application object, so every
                // screen shares one database and one store.
                NavGraph(
                    navController = rememberNavController(),
                    itemRepository = app.itemRepository,
                    profileRepository = app.profileRepository,
                    settingsRepository = app.settingsRepository,
                    settingsDataStore = app.settingsDataStore,
                    snackbarHostState = snackbarHostState,
                    onRequestNotificationPermission = ::requestNotificationPermission,
                    onScheduleReminder = { minutes -> reminderScheduler.scheduleReminder(minutes) },
                    onCancelReminder = { reminderScheduler.cancelReminder() },
                    onThemeChange = { newTheme ->
                        AppTheme.save(this, newTheme)
                        theme = newTheme
                    }
                )
            }
        }
    }

    /**
     * Calls back at once where notifications need no permission or it is granted; otherwise asks
     * and calls back with the answer.
     */
    private fun requestNotificationPermission(onResult: (Boolean) -> Unit) {
        // Below Android 13 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so the
        // answer there is always true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            onResult(true)
            return
        }
        // Stored for the launcher's result handler, which calls it with the user's answer.
        permissionCallback = onResult
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
