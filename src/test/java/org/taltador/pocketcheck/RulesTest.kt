/*
 * Tests the repositories and the quiet time check directly, with no screen, on the app's own
 * Robolectric application. Items go in through add, which reads each row back so generated ids and
 * display order can be checked. Flows are read with first to take their current value. The quiet
 * time tests build windows relative to the current minute, so they hold at any time of day,
 * midnight included.
 */
package org.taltador.pocketcheck

import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.taltador.pocketcheck.data.model.Item
import org.taltador.pocketcheck.data.model.ProfileItemCount
import org.taltador.pocketcheck.data.model.Settings
import org.taltador.pocketcheck.service.ReminderReceiver

/** The rules under the jobs: the stored lists, counts and settings, and the quiet time. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * One application supplies every repository. Profile 1 is the default profile that add uses.
     */
    private val app: PocketCheckApplication = ApplicationProvider.getApplicationContext()
    private val items = app.itemRepository
    private val profiles = app.profileRepository

    /**
     * Returns the stored row rather than the Item passed in, because insert yields only the id and
     * fields such as displayOrder are set when the row is stored.
     */
    private fun add(name: String, profileId: Long = 1L, inUse: Boolean = false, scheduledAt: Long? = null) = runBlocking {
        items.getItemById(items.insert(Item(name = name, location = "", isInUse = inUse, profileId = profileId, scheduledAt = scheduledAt)))!!
    }

    @Test
    fun listsFollowDisplayOrderAndKeepArchivedItemsApart() = runBlocking {
        val a = add("A")
        val b = add("B")
        val c = add("C")
        // New items take the next display order, starting at 0 in insert order.
        assertEquals(listOf(0, 1, 2), listOf(a, b, c).map { it.displayOrder })
        // After the reorder to C, A, B, archiving A removes it from both active lists and puts it
        // in both archived ones.
        items.reorderItems(listOf(c.id, a.id, b.id))
        items.archiveItem(a)

        assertEquals(listOf("C", "B"), items.getItemsByProfile(1L).first().map { it.name })
        assertEquals(listOf("C", "B"), items.allItems.first().map { it.name })
        assertEquals(listOf("A"), items.archivedItems.first().map { it.name })
        assertEquals(listOf("A"), items.getArchivedItemsByProfile(1L).first().map { it.name })
        items.unarchiveItem(a)
        // A comes back between C and B, so its display order survived archiving.
        assertEquals(listOf("C", "A", "B"), items.getItemsByProfile(1L).first().map { it.name })
    }

    @Test
    fun inUseCountsAndListCountOnlyActiveItemsInUse() = runBlocking {
        val work = profiles.insert("Work")
        add("Keys", inUse = true)
        val badge = add("Badge", profileId = work.id, inUse = true)
        add("Laptop", profileId = work.id, inUse = true)
        add("Notes", profileId = work.id)
        // Once Badge is archived, each profile has one item in use: Keys in profile 1 and Laptop
        // in Work. Notes was never in use.
        items.archiveItem(badge)

        // Compared as sets, since the order of the counts is not part of the rule.
        assertEquals(
            setOf(ProfileItemCount(1L, 1), ProfileItemCount(work.id, 1)),
            items.inUseCountByProfile.first().toSet()
        )
        assertEquals(setOf("Keys", "Laptop"), items.itemsInUse.first().map { it.name }.toSet())
    }

    @Test
    fun upcomingHoldsDatedActiveItemsInTimeOrderOverdueIncluded() = runBlocking {
        val now = System.currentTimeMillis()
        // 7_200_000 ms is two hours, so the items lie two hours ahead, two hours behind and one
        // minute ahead.
        add("Later", scheduledAt = now + 7_200_000)
        add("Overdue", scheduledAt = now - 7_200_000)
        add("Soon", scheduledAt = now + 60_000)
        add("Undated")
        items.archiveItem(add("Archived", scheduledAt = now))

        // Overdue items stay in the list, sorted first by time. Undated and archived items are
        // left out.
        assertEquals(listOf("Overdue", "Soon", "Later"), items.upcomingItems.first().map { it.name })
    }

    @Test
    fun useAllSwitchesOnlyThatProfilesActiveItems() = runBlocking {
        val other = profiles.insert("Other")
        add("Cap")
        val archived = add("Old cap")
        items.archiveItem(archived)
        val elsewhere = add("Tent", profileId = other.id)

        // Only Cap, the single active item of profile 1, is switched on and stamped. The archived
        // item and the item in Other stay off.
        items.enableAllItems(1L)
        val cap = items.getItemsByProfile(1L).first().single()
        assertTrue(cap.isInUse)
        assertNotNull(cap.lastUsedAt)
        assertFalse(items.getItemById(archived.id)!!.isInUse)
        assertFalse(items.getItemById(elsewhere.id)!!.isInUse)
    }

    @Test
    fun switchingStoresTheTimeOnAndClearsItOff() = runBlocking {
        val item = add("Wallet")
        items.toggleUsageStatus(item)
        val on = items.getItemById(item.id)!!
        assertTrue(on.isInUse)
        assertNotNull(on.lastUsedAt)
        // Switching off must clear lastUsedAt, not keep the earlier time.
        items.toggleUsageStatus(on)
        assertNull(items.getItemById(item.id)!!.lastUsedAt)
    }

    @Test
    fun deletingAProfileTakesItsItemsAndTheDefaultProfileStays() = runBlocking {
        val trip = profiles.insert("Trip")
        val tent = add("Tent", profileId = trip.id)
        val keys = add("Keys")
        // Deleting a profile removes its items with it.
        profiles.delete(trip)
        assertNull(profiles.getProfileById(trip.id))
        assertNull(items.getItemById(tent.id))

        val default = profiles.getDefaultProfile()!!
        assertEquals(1L, default.id)
        // Deleting the default profile, id 1, has no effect: both the profile and its items
        // remain.
        profiles.delete(default)
        assertNotNull(profiles.getProfileById(1L))
        assertNotNull(items.getItemById(keys.id))
    }

    @Test
    fun settingsStartFromTheDefaultsAndKeepWhatIsWritten() = runBlocking {
        val settings = app.settingsRepository
        assertEquals(Settings(), settings.settings.first())
        settings.updateReminderEnabled(false)
        settings.updateReminderIntervalMinutes(30)
        settings.updateQuietTimeEnabled(false)
        settings.updateQuietTimeStart(23, 15)
        settings.updateQuietTimeEnd(6, 45)
        settings.updatePersistentNotificationEnabled(false)
        // The fields are positional and follow the order of the setters above: reminder on,
        // interval, quiet time on, start hour and minute, end hour and minute, persistent
        // notification.
        assertEquals(Settings(false, 30, false, 23, 15, 6, 45, false), settings.settings.first())
        // Nothing has written a last selected profile, so the stored value reads as profile 1.
        assertEquals(1L, app.settingsDataStore.lastSelectedProfileId.first())
    }

    /** Quiet time from [fromNow] to [toNow] minutes around the current minute of the day. */
    private fun quiet(fromNow: Int, toNow: Int): Boolean {
        val now = Calendar.getInstance()
        // Minute of the day, 0 to 1439. floorMod keeps offsets that cross midnight in range, so at
        // 00:00 an offset of -1 gives 1439, which is 23:59.
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val start = Math.floorMod(minute + fromNow, 1440)
        val end = Math.floorMod(minute + toNow, 1440)
        return ReminderReceiver.isInQuietTime(start / 60, start % 60, end / 60, end % 60)
    }

    @Test
    fun quietTimeWithinOneDay() {
        // A window from one minute ago to one minute ahead holds now. A window from two minutes
        // ago to now does not, so the end minute is exclusive.
        assertTrue(quiet(-1, 1))
        assertFalse(quiet(1, 2))
        assertFalse(quiet(-2, 0))
    }

    @Test
    fun quietTimeAcrossMidnightAndStartEqualToEnd() {
        // A start after the end wraps past midnight. From 2 to 1 the window covers everything
        // except the minute from 1 to 2 ahead, so now is inside it. From 1 to -1 it skips the two
        // minutes around now.
        assertTrue(quiet(2, 1))
        assertFalse(quiet(1, -1))
        // Equal start and end mean no quiet time at all, not a whole day of it.
        assertFalse(quiet(0, 0))
        assertFalse(ReminderReceiver.isInQuietTime(22, 0, 22, 0))
    }
}
