/*
 * Drives the navigation drawer and profile alarms through the real UI. Profiles and items are
 * seeded through the repositories, the drawer is opened, and long-click menus rename, delete or
 * set alarms. Results are checked in the database, the shadowed AlarmManager and
 * NotificationManager, and the started intents. The last three tests call ProfileAlarmScheduler
 * directly to check how the next trigger is picked from weekday bits, hour and minute.
 */
package org.taltador.pocketcheck

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.util.Calendar
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.taltador.pocketcheck.data.model.Profile
import org.taltador.pocketcheck.service.ProfileAlarmScheduler

class DrawerTest : AppTestBase() {

    private fun profile(id: Long) = db { app.profileRepository.getProfileById(id) }

    private fun hasLongClick() = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    /**
     * The dialogs here have one editable field, so any node with a set-text action is the name
     * field.
     */
    private fun nameField() = rule.onNode(hasSetTextAction())

    @Test
    fun drawerListsProfilesWithInUseCountsAndTheChoiceIsKept() {
        val work = db { app.profileRepository.insert("Work") }
        addItem("Badge", profileId = work.id, inUse = true)
        addItem("Laptop", profileId = work.id, inUse = true)
        addItem("Notes", profileId = work.id)
        addItem("Keys", inUse = true)
        openDrawer()
        // Rows match on their merged text. Work holds two in-use items (Badge and Laptop, since
        // Notes is not in use), while the default profile holds only Keys, hence 1.
        waitUntil { rule.onAllNodes(hasText("Work") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text(R.string.default_profile_name)) and hasText("1") and hasLongClick()).assertExists()

        rule.onNode(hasText("Work") and hasLongClick() and hasText("2")).performClick()
        waitForText("Laptop")
        onScreenText("Notes").assertExists()
        // Kept for the next start, which StartTest follows.
        waitUntil { db { app.settingsDataStore.lastSelectedProfileId.first() } == work.id }
    }

    @Test
    fun newInventoryRefusesABlankName() {
        openDrawer()
        rule.onNodeWithText(text(R.string.new_inventory)).performClick()
        rule.onNodeWithText(text(R.string.create)).assertIsNotEnabled()
        nameField().performTextInput("   ")
        rule.onNodeWithText(text(R.string.create)).assertIsNotEnabled()
        // The padded name enables Create, and the stored name is then expected to be Trip without
        // its spaces.
        nameField().performTextReplacement("  Trip ")
        rule.onNodeWithText(text(R.string.create)).assertIsEnabled().performClick()

        waitUntil { db { app.profileRepository.allProfiles.first() }.any { it.name == "Trip" } }
        waitUntil { rule.onAllNodes(screenText("Trip")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun renameFromTheTitleMenuAndFromTheDrawerMenu() {
        // The title shows the current profile's name, and its long-click menu offers the rename.
        onScreenText(text(R.string.default_profile_name)).performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.rename_profile)).performClick()
        nameField().performTextReplacement("Daily")
        rule.onNodeWithText(text(R.string.save)).performClick()
        waitUntil { profile(1L)!!.name == "Daily" }

        openDrawer()
        // With the drawer open, the name is long-clickable both as the title and as the drawer
        // row. The row is the second node, which is why later steps pick index 1.
        waitUntil { rule.onAllNodes(hasText("Daily") and hasLongClick()).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(hasText("Daily") and hasLongClick())[1].performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.edit)).performClick()
        nameField().performTextReplacement("Everyday")
        rule.onNodeWithText(text(R.string.save)).performClick()
        waitUntil { profile(1L)!!.name == "Everyday" }
    }

    @Test
    fun deleteRemovesTheProfileAndItsItemsButNeverTheDefault() {
        val trip = db { app.profileRepository.insert("Trip") }
        val tent = addItem("Tent", profileId = trip.id)
        openDrawer()
        waitUntil { rule.onAllNodes(hasText("Trip") and hasLongClick()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Trip") and hasLongClick()).performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.delete)).performClick()
        rule.onNodeWithText(text(R.string.delete_profile_confirm, "Trip")).assertExists()
        rule.onNodeWithText(text(R.string.delete)).performClick()
        waitUntil { profile(trip.id) == null }
        // Deleting a profile also removes its items, so Tent is gone with Trip.
        assertNull(db { app.itemRepository.getItemById(tent.id) })

        // The default profile's menus offer no delete.
        val defaultName = text(R.string.default_profile_name)
        rule.onAllNodes(hasText(defaultName) and hasLongClick())[1].performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.edit)).assertExists()
        assertTrue(rule.onAllNodesWithText(text(R.string.delete)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun alarmIsScheduledAndWhenItRingsNotifiesAndSchedulesTheNextOne() {
        // With exact alarms allowed, the alarm menu opens its editor instead of the settings
        // dialog that the next test reaches.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        db { app.settingsRepository.updateQuietTimeEnabled(false) }
        openDrawer()
        rule.onAllNodes(hasText(text(R.string.default_profile_name)) and hasLongClick())[1].performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.alarm)).performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Mon").performClick()
        rule.onNodeWithText(text(R.string.save)).performClick()

        waitUntil { profile(1L)!!.alarmEnabled }
        // Day bits count from Sunday. Monday is DAY_OF_WEEK 2, and 2 − 1 = 1, so 1 shl 1 = 0b10.
        assertEquals(0b10, profile(1L)!!.alarmDays)
        // Only alarms carrying alarmClockInfo match, so any other alarm in the shadow is ignored.
        waitUntil { alarms.scheduledAlarms.any { it.alarmClockInfo != null } }
        val alarm = alarms.scheduledAlarms.single { it.alarmClockInfo != null }
        val trigger = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(Calendar.MONDAY, trigger.get(Calendar.DAY_OF_WEEK))
        // No time was picked in the editor, so the trigger shows the alarm's starting time of
        // 8:00.
        assertEquals(8 to 0, trigger.get(Calendar.HOUR_OF_DAY) to trigger.get(Calendar.MINUTE))

        // Firing sends the alarm's PendingIntent. One notification follows, whose full-screen
        // intent names AlarmActivity, and an alarm-clock alarm is set again.
        alarms.fireAlarm(alarm)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals(text(R.string.alarm_check_list), notification.extras.getString(Notification.EXTRA_TEXT))
        val alarmIntent = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, alarmIntent.component!!.className)
        waitUntil { alarms.scheduledAlarms.any { it.alarmClockInfo != null } }

        // The alarm screen names the list and opens it.
        db { app.settingsDataStore.updateLastSelectedProfileId(9L) }
        val scenario = ActivityScenario.launch<AlarmActivity>(alarmIntent)
        waitForText(text(R.string.alarm_check_list))
        rule.onNodeWithText(text(R.string.alarm_open_list)).performClick()
        // The stored choice was set to 9 just before, so reading 1 here proves the alarm screen
        // wrote its own profile.
        waitUntil { db { app.settingsDataStore.lastSelectedProfileId.first() } == 1L }
        // The list is started on the main thread once the choice is stored.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        scenario.onActivity { assertEquals(MainActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className) }
    }

    @Test
    fun withoutExactAlarmsTheDialogLeadsToTheSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        openDrawer()
        rule.onAllNodes(hasText(text(R.string.default_profile_name)) and hasLongClick())[1].performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.alarm)).performClick()
        rule.onNodeWithText(text(R.string.open_settings)).performClick()
        // The shadow only records the started intent, and its action shows which settings page
        // would open.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
    }

    /**
     * Schedules the profile outside the UI, with exact alarms allowed, and returns the trigger
     * time of the single alarm-clock alarm.
     */
    private fun scheduledTrigger(profile: Profile): Long {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ProfileAlarmScheduler(app).scheduleAlarm(profile)
        return alarms.scheduledAlarms.single { it.alarmClockInfo != null }.triggerAtTime
    }

    /**
     * The alarm is set by hour and minute, so the expected time must fall exactly on the minute.
     */
    private fun atMinute(calendar: Calendar) = calendar.apply {
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    @Test
    fun nextAlarmIsTodayWhenItsTimeIsStillAhead() {
        // Two minutes ahead keeps the time in the future today. With all seven bits set
        // (0b1111111), today counts, so the trigger is exactly soon.
        val soon = atMinute(Calendar.getInstance().apply { add(Calendar.MINUTE, 2) })
        val profile = Profile(id = 5, name = "P", alarmEnabled = true, alarmDays = 0b1111111,
            alarmHour = soon.get(Calendar.HOUR_OF_DAY), alarmMinute = soon.get(Calendar.MINUTE))
        assertEquals(soon.timeInMillis, scheduledTrigger(profile))
    }

    @Test
    fun nextAlarmIsNextWeekWhenTodaysOnlyTimeHasPassed() {
        val past = atMinute(Calendar.getInstance().apply { add(Calendar.MINUTE, -2) })
        // Only today's bit is set and its time was two minutes ago, so the trigger moves seven
        // days on at the same time.
        val profile = Profile(id = 5, name = "P", alarmEnabled = true,
            alarmDays = 1 shl (past.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY),
            alarmHour = past.get(Calendar.HOUR_OF_DAY), alarmMinute = past.get(Calendar.MINUTE))
        assertEquals(past.apply { add(Calendar.DAY_OF_YEAR, 7) }.timeInMillis, scheduledTrigger(profile))
    }

    @Test
    fun nextAlarmFallsOnTheChosenWeekday() {
        // Example: if today is Tuesday, three days on is Friday (DAY_OF_WEEK 6), giving the bit 1
        // shl 5. The scheduler must pass over today and the two days between.
        val day = atMinute(Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 3)
            set(Calendar.HOUR_OF_DAY, 12)
            set(Calendar.MINUTE, 0)
        })
        val profile = Profile(id = 5, name = "P", alarmEnabled = true, alarmHour = 12, alarmMinute = 0,
            alarmDays = 1 shl (day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))
        assertEquals(day.timeInMillis, scheduledTrigger(profile))
    }
}
