/*
 * Settings screen for reminders, quiet hours, the persistent notification, theme, language and
 * links to the archive and licence screens. Reminder, quiet-time and notification values come from
 * the view model's settings flow and are written back through its update methods. Scheduling,
 * permission requests and applying the theme are left to callbacks from the caller. Theme and
 * language are read straight from their own stores when the screen first composes, and a language
 * change recreates the hosting activity. The quiet-time picker dialog is drawn outside the
 * scaffold and shows only while a start or end edit is pending.
 */
package org.taltador.pocketcheck.ui.screen.settings

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.taltador.pocketcheck.R
import org.taltador.pocketcheck.data.AppTheme
import org.taltador.pocketcheck.data.LanguagePreferences

/**
 * Reminder interval options in minutes, shown in this order in the interval menu.
 */
private val intervalChoices = listOf(15, 30, 60, 90, 120, 180)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToArchivedItems: () -> Unit,
    onNavigateToLicenses: () -> Unit,
    onRequestNotificationPermission: ((Boolean) -> Unit) -> Unit,
    onScheduleReminder: (Int) -> Unit,
    onCancelReminder: () -> Unit,
    onThemeChange: (AppTheme) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val settings by viewModel.settings.collectAsState()
    // Held in local state seeded from the stored theme, so the radio buttons move as soon as a
    // choice is made, without waiting for onThemeChange to take effect.
    var theme by remember { mutableStateOf(AppTheme.load(context)) }
    // Read once; it never needs refreshing here because a change recreates the activity, which
    // composes this screen anew.
    val language = remember { LanguagePreferences.getLanguage(context) }
    var showIntervalMenu by remember { mutableStateOf(false) }
    // true edits the quiet time's start, false its end, null neither
    var editingQuietStart by remember { mutableStateOf<Boolean?>(null) }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState())) {
            // Turning reminders on waits for the permission callback, and only a grant stores the
            // flag and schedules. On denial nothing is stored, and the switch, bound to the stored
            // flag, stays off.
            SwitchRow(stringResource(R.string.reminder_enabled), settings.reminderEnabled) { on ->
                if (on) {
                    onRequestNotificationPermission { granted ->
                        if (granted) {
                            viewModel.updateReminderEnabled(true)
                            // Schedules with the interval from the settings this screen last
                            // composed with.
                            onScheduleReminder(settings.reminderIntervalMinutes)
                        }
                    }
                } else {
                    // Turning reminders off stores the flag and cancels right away, with no
                    // permission step.
                    viewModel.updateReminderEnabled(false)
                    onCancelReminder()
                }
            }
            // The Box gives the dropdown an anchor, so it opens over the interval row.
            Box {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.reminder_interval)) },
                    trailingContent = { Text(stringResource(R.string.interval_minutes, settings.reminderIntervalMinutes)) },
                    modifier = Modifier.clickable { showIntervalMenu = true }
                )
                DropdownMenu(expanded = showIntervalMenu, onDismissRequest = { showIntervalMenu = false }) {
                    // A choice always stores the new interval but reschedules only when reminders
                    // are already on; otherwise it takes effect the next time they are turned on.
                    intervalChoices.forEach { minutes ->
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.interval_minutes, minutes)) },
                            onClick = {
                                showIntervalMenu = false
                                viewModel.updateReminderIntervalMinutes(minutes)
                                if (settings.reminderEnabled) onScheduleReminder(minutes)
                            }
                        )
                    }
                }
            }
            HorizontalDivider()
            // This switch only stores the flag; the start and end rows below stay editable whether
            // it is on or off.
            SwitchRow(stringResource(R.string.quiet_time), settings.quietTimeEnabled) { viewModel.updateQuietTimeEnabled(it) }
            // Tapping a time row sets editingQuietStart, which brings up the picker dialog at the
            // end of this function.
            ListItem(
                headlineContent = { Text(stringResource(R.string.quiet_time_start)) },
                trailingContent = { Text(formatClock(settings.quietTimeStartHour, settings.quietTimeStartMinute)) },
                modifier = Modifier.clickable { editingQuietStart = true }
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.quiet_time_end)) },
                trailingContent = { Text(formatClock(settings.quietTimeEndHour, settings.quietTimeEndMinute)) },
                modifier = Modifier.clickable { editingQuietStart = false }
            )
            HorizontalDivider()
            SwitchRow(stringResource(R.string.persistent_notification), settings.persistentNotificationEnabled) {
                viewModel.updatePersistentNotificationEnabled(it)
            }
            HorizontalDivider()
            SectionTitle(stringResource(R.string.theme))
            listOf(
                AppTheme.SYSTEM to R.string.theme_system,
                AppTheme.LIGHT to R.string.theme_light,
                AppTheme.DARK to R.string.theme_dark
            ).forEach { (choice, label) ->
                RadioRow(stringResource(label), theme == choice) {
                    // The local value is updated first, so the radios redraw at once, and then the
                    // choice is handed to onThemeChange.
                    theme = choice
                    onThemeChange(choice)
                }
            }
            HorizontalDivider()
            SectionTitle(stringResource(R.string.language))
            listOf(
                "" to R.string.language_system,
                "en" to R.string.language_english,
                "ja" to R.string.language_japanese
            ).forEach { (tag, label) ->
                RadioRow(stringResource(label), language == tag) {
                    // Picking the current language does nothing. Otherwise the tag is stored, and
                    // the first Activity found by unwrapping ContextWrapper base contexts is
                    // recreated; if no Activity turns up, nothing is recreated.
                    if (tag != language) {
                        LanguagePreferences.setLanguage(context, tag)
                        // The screens take the new language when the activity is made again.
                        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                            .filterIsInstance<Activity>().firstOrNull()?.recreate()
                    }
                }
            }
            HorizontalDivider()
            ListItem(
                headlineContent = { Text(stringResource(R.string.archived_inventory)) },
                modifier = Modifier.clickable(onClick = onNavigateToArchivedItems)
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.licenses)) },
                modifier = Modifier.clickable(onClick = onNavigateToLicenses)
            )
        }
    }

    // The dialog lives only while an edit is pending. Once editingQuietStart is null it leaves
    // composition, so the next edit's picker starts again from the stored time rather than keeping
    // earlier input.
    editingQuietStart?.let { isStart ->
        val timeState = rememberTimePickerState(
            initialHour = if (isStart) settings.quietTimeStartHour else settings.quietTimeEndHour,
            initialMinute = if (isStart) settings.quietTimeStartMinute else settings.quietTimeEndMinute,
            is24Hour = true
        )
        AlertDialog(
            onDismissRequest = { editingQuietStart = null },
            title = { Text(stringResource(if (isStart) R.string.quiet_time_start else R.string.quiet_time_end)) },
            text = { TimePicker(state = timeState) },
            confirmButton = {
                TextButton(onClick = {
                    if (isStart) {
                        // Only OK writes the picked time; dismissing or cancelling just clears the
                        // edit flag.
                        viewModel.updateQuietTimeStart(timeState.hour, timeState.minute)
                    } else {
                        viewModel.updateQuietTimeEnd(timeState.hour, timeState.minute)
                    }
                    editingQuietStart = null
                }) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { editingQuietStart = null }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}

/**
 * Only the switch itself responds to taps, not the rest of the row.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onCheckedChange) }
    )
}

/**
 * The row and the radio button share one handler, so a tap on either selects the option.
 */
@Composable
private fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { RadioButton(selected = selected, onClick = onClick) },
        modifier = Modifier.clickable(onClick = onClick)
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp)
    )
}

/**
 * Formats a 24-hour clock with an unpadded hour and a zero-padded minute: 7 and 5 give "7:05", and
 * 22 and 30 give "22:30".
 */
private fun formatClock(hour: Int, minute: Int) = "%d:%02d".format(hour, minute)
