/*
 * Fires the reminder alarm and the status notification service by hand under Robolectric, then
 * checks what the shadow of the notification manager holds. Each reminder test waits for the app
 * to schedule its single alarm and fires it. It then watches for a fresh alarm and for a
 * notification or its absence. The status tests add items in use, capture the start intent and
 * drive the service from it until it stops itself. Changes go through db and land asynchronously,
 * so every check polls with waitUntil rather than asserting at once.
 */
package org.taltador.pocketcheck

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.taltador.pocketcheck.service.ReminderReceiver
import org.taltador.pocketcheck.service.StatusNotificationService

class NotificationTest : AppTestBase() {

    /**
     * A getter, so each poll reads the current shadow rather than one captured when the test
     * began.
     */
    private val notifications
        get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * single throws unless exactly one alarm is pending. The empty list after firing proves
     * fireAlarm consumed it, so any alarm seen later was scheduled anew by the receiver.
     */
    private fun fireReminder() {
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun reminderNotifiesOutsideQuietTimeAndSchedulesTheNextOne() {
        // With quiet time off, the firing cannot fall inside it, whatever the clock reads.
        db { app.settingsRepository.updateQuietTimeEnabled(false) }
        fireReminder()
        waitUntil { notifications.allNotifications.isNotEmpty() }
        val reminder = notifications.getNotification(ReminderReceiver.NOTIFICATION_ID_REMINDER)
        assertEquals(text(R.string.notification_reminder_title), reminder.extras.getString(Notification.EXTRA_TITLE))
        // The destructuring assumes the actions come in yes, no order and that there are at least
        // two.
        val (yes, no) = reminder.actions.toList()
        assertEquals(text(R.string.notification_action_yes), yes.title)
        assertEquals(MainActivity::class.java.name, shadowOf(yes.actionIntent).savedIntent.component!!.className)
        // The list was emptied by fireReminder, so one alarm here is the next reminder, scheduled
        // even though a notification is showing.
        waitUntil { alarms.scheduledAlarms.size == 1 }

        assertEquals(text(R.string.notification_action_no), no.title)
        // Sending the no action must clear the reminder notification.
        no.actionIntent.send()
        waitUntil { notifications.allNotifications.isEmpty() }
    }

    @Test
    fun reminderIsSilentInQuietTimeButStillScheduled() {
        val now = Calendar.getInstance()
        db {
            // The window runs from one hour before the current hour to one hour after, and % 24
            // wraps it. At 23:xx the start is 22 and the end is 0, so the current time always
            // falls inside.
            app.settingsRepository.updateQuietTimeStart((now.get(Calendar.HOUR_OF_DAY) + 23) % 24, 0)
            app.settingsRepository.updateQuietTimeEnd((now.get(Calendar.HOUR_OF_DAY) + 1) % 24, 0)
        }
        fireReminder()
        waitUntil { alarms.scheduledAlarms.size == 1 }
        // The next reminder is scheduled, yet nothing is posted.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun statusNotificationCountsItemsInUseAndEndsWhenNoneAre() {
        val keys = addItem("Keys", inUse = true)
        addItem("Wallet", inUse = true)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(StatusNotificationService.ACTION_START, start.action)

        // Robolectric only records started services, so the test builds the service from the
        // captured intent and calls create and startCommand itself.
        val service = Robolectric.buildService(StatusNotificationService::class.java, start).create().startCommand(0, 1).get()
        // Returns null until the status notification is posted, which the polls below tolerate.
        fun statusText() = notifications.getNotification(StatusNotificationService.NOTIFICATION_ID_STATUS)
            ?.extras?.getString(Notification.EXTRA_TEXT)
        waitUntil { statusText() == text(R.string.notification_status_in_use, 2) }
        // The status notification must carry the ongoing flag.
        assertTrue(notifications.getNotification(StatusNotificationService.NOTIFICATION_ID_STATUS).flags and Notification.FLAG_ONGOING_EVENT != 0)

        db { app.itemRepository.toggleUsageStatus(keys) }
        waitUntil { statusText() == text(R.string.notification_status_in_use, 1) }
        // No items belong to profile 2 here, so this must leave the count at one. The next line
        // then switches off Wallet, the item inserted after Keys, leaving none in use.
        db { app.itemRepository.enableAllItems(2L) }
        db { app.itemRepository.toggleUsageStatus(app.itemRepository.getItemById(keys.id + 1)!!) }
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun turningTheStatusNotificationOffStopsIt() {
        addItem("Keys", inUse = true)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // Turning the setting off must stop the service even though an item is still in use.
        db { app.settingsRepository.updatePersistentNotificationEnabled(false) }
        var stopped: android.content.Intent? = null
        // nextStoppedService removes the entry it returns, so it is kept in stopped for the check
        // after the poll.
        waitUntil {
            stopped = shadowOf(app).nextStoppedService
            stopped != null
        }
        assertEquals(StatusNotificationService::class.java.name, stopped!!.component!!.className)
    }
}
