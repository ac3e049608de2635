/*
 * Checks what launch does: the screen on a fresh install, the profile restored from the settings
 * store and the alarms scheduled at start. Values stored through db are followed by restart, so
 * that startup reads them.
 */
package org.taltador.pocketcheck

import android.app.AlarmManager
import androidx.compose.ui.test.assertIsDisplayed
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.taltador.pocketcheck.service.ProfileAlarmReceiver
import org.taltador.pocketcheck.service.ReminderReceiver

class StartTest : AppTestBase() {

    @Test
    fun freshInstallShowsDefaultProfilesEmptyList() {
        waitForText(text(R.string.empty_item_list))
        onScreenText(text(R.string.default_profile_name)).assertIsDisplayed()
    }

    @Test
    fun startRestoresLastSelectedProfile() {
        val work = db { app.profileRepository.insert("Work") }
        addItem("Laptop", profileId = work.id)
        db { app.settingsDataStore.updateLastSelectedProfileId(work.id) }
        restart()
        waitForText("Laptop")
        onScreenText("Work").assertIsDisplayed()
    }

    @Test
    fun startSchedulesReminderAndEnabledProfileAlarms() {
        // A plain start schedules exactly one reminder alarm, on the elapsed realtime clock with
        // wakeup.
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        val reminder = alarms.scheduledAlarms.single()
        assertEquals(ReminderReceiver.ACTION_SHOW_REMINDER, shadowOf(reminder.operation).savedIntent.action)
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, reminder.type)

        // Exact alarms are allowed first. The profile alarm is then told apart from the reminder
        // by its alarm clock info.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        db { app.profileRepository.updateAlarm(1L, true, 7, 30, 0b1111111) }
        restart()
        waitUntil { alarms.scheduledAlarms.any { it.alarmClockInfo != null } }
        val alarm = alarms.scheduledAlarms.first { it.alarmClockInfo != null }
        // The alarm must carry the profile's stored name and trigger in the future.
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(ProfileAlarmReceiver.ACTION_PROFILE_ALARM, intent.action)
        assertEquals(db { app.profileRepository.getProfileById(1L) }!!.name, intent.getStringExtra("profile_name"))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
    }
}
