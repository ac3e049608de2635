/*
 * Drives the Compose screens of the running app through the rule and checks each action against
 * the database, the alarm shadow and the stored preferences. Data is seeded with addItem or db,
 * and screens are reached through the drawer or the settings button. Every click is followed by
 * waitUntil or waitForText, because writes and recompositions land asynchronously. The settings
 * test walks each option in screen order and ends with a restart, so the choices must survive it.
 */
package org.taltador.pocketcheck

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnySibling
import java.util.Calendar
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.taltador.pocketcheck.data.AppTheme
import org.taltador.pocketcheck.data.LanguagePreferences
import org.taltador.pocketcheck.service.ReminderReceiver

class ScreensTest : AppTestBase() {

    /**
     * Noon keeps the value clear of day boundaries. Zeroed seconds and milliseconds make it exact,
     * so the edit test can compare scheduledAt with ==. Offsets 0 and 1 give the items labelled
     * today and tomorrow.
     */
    private fun noonInDays(days: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, 12)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Reads the stored settings afresh on each call, so polls see new values.
     */
    private fun settings() = db { app.settingsRepository.settings.first() }

    private fun openFromDrawer(label: Int) {
        openDrawer()
        rule.onNodeWithText(text(label)).performClick()
        rule.waitForIdle()
    }

    private fun openSettings() {
        rule.onNodeWithContentDescription(text(R.string.settings)).performClick()
        rule.waitForIdle()
    }

    /**
     * Finds the switch whose sibling carries the label. The search uses the unmerged tree, where
     * the label and the switch are separate nodes.
     */
    private fun switchOf(label: Int) = rule.onNode(isToggleable() and hasAnySibling(hasText(text(label))), useUnmergedTree = true)

    @Test
    fun upcomingGroupsDatedItemsAndEditsThem() {
        val today = addItem("Lunch box", scheduledAt = noonInDays(0))
        addItem("Umbrella", scheduledAt = noonInDays(1))
        addItem("Gift", scheduledAt = noonInDays(5))
        addItem("Undated")
        openFromDrawer(R.string.upcoming_checks)

        waitForText("Lunch box")
        rule.onNodeWithText(text(R.string.date_today)).assertExists()
        rule.onNodeWithText(text(R.string.date_tomorrow)).assertExists()
        // Items without a date must not appear in the upcoming list.
        assertTrue(rule.onAllNodes(hasText("Undated")).fetchSemanticsNodes().isEmpty())

        rule.onNode(isToggleable() and hasAnySibling(hasText("Lunch box")), useUnmergedTree = true).performClick()
        waitUntil { db { app.itemRepository.getItemById(today.id) }!!.isInUse }

        // A long press opens an editor with the name in a text field. Saving must keep the item's
        // date, which is checked against noonInDays(1).
        rule.onNodeWithText("Umbrella").performTouchInput { longClick() }
        rule.onNode(hasSetTextAction() and hasText("Umbrella")).performTextReplacement("Big umbrella")
        rule.onNodeWithText(text(R.string.save)).performClick()
        waitUntil { items().any { it.name == "Big umbrella" && it.scheduledAt == noonInDays(1) } }

        // Gift lies five days ahead and may be off screen, so the list scrolls to it first.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Gift"))
        rule.onNodeWithText("Gift").performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.delete)).performClick()
        waitUntil { items().none { it.name == "Gift" } }

        // Going back leads to a screen that shows the undated item.
        rule.onNodeWithContentDescription(text(R.string.back)).performClick()
        waitForText("Undated")
    }

    @Test
    fun archivedItemsCanBeRestoredOrDeleted() {
        val back = addItem("Sunglasses")
        val gone = addItem("Old map")
        db {
            app.itemRepository.archiveItem(back)
            app.itemRepository.archiveItem(gone)
        }
        openFromDrawer(R.string.archived_inventory)
        waitForText("Old map")

        rule.onNode(hasText("Sunglasses")).assertExists()
        // The test relies on the first restore button belonging to Sunglasses, since afterwards
        // items() must hold exactly that item.
        rule.onAllNodes(hasContentDescription(text(R.string.restore)))[0].performClick()
        waitUntil { items().map { it.name } == listOf("Sunglasses") }
        // Waiting for a single delete button ensures the restored row has left the list before the
        // remaining delete is clicked.
        waitUntil { rule.onAllNodes(hasContentDescription(text(R.string.delete))).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription(text(R.string.delete)).performClick()
        waitUntil { db { app.itemRepository.getItemById(gone.id) } == null }
        // With nothing left archived, the empty list message must show.
        waitForText(text(R.string.empty_archived_list))
    }

    @Test
    fun everySettingIsKept() {
        grantNotifications()
        openSettings()
        // A reminder alarm exists before any change, so switching reminders off can be seen to
        // remove it.
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }

        switchOf(R.string.reminder_enabled).performClick()
        waitUntil { !settings().reminderEnabled }
        // The switch must show the stored value before it is turned back on.
        waitUntil { alarms.scheduledAlarms.isEmpty() && switchOf(R.string.reminder_enabled).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.Off }
        switchOf(R.string.reminder_enabled).performClick()
        waitUntil { settings().reminderEnabled && alarms.scheduledAlarms.isNotEmpty() }

        // Choosing 30 minutes must reschedule the single reminder alarm with 30 in its
        // interval_minutes extra.
        rule.onNodeWithText(text(R.string.reminder_interval)).performClick()
        rule.onNodeWithText(text(R.string.interval_minutes, 30)).performClick()
        waitUntil { settings().reminderIntervalMinutes == 30 }
        val reminder = alarms.scheduledAlarms.single()
        assertEquals(30, org.robolectric.Shadows.shadowOf(reminder.operation).savedIntent.getIntExtra("interval_minutes", 0))

        switchOf(R.string.quiet_time).performClick()
        switchOf(R.string.persistent_notification).performClick()
        waitUntil { !settings().quietTimeEnabled && !settings().persistentNotificationEnabled }

        // Pressing OK without touching the picker must store 22:00.
        rule.onNodeWithText(text(R.string.quiet_time_start)).performClick()
        rule.onNodeWithText(text(R.string.ok)).performClick()
        assertEquals(22 to 0, settings().quietTimeStartHour to settings().quietTimeStartMinute)

        rule.onNodeWithText(text(R.string.theme_dark)).performScrollTo().performClick()
        assertEquals(AppTheme.DARK, AppTheme.load(app))

        // Choosing Japanese stores ja and changes the UI language at once. The Japanese text
        // waited for below only matches after the switch.
        rule.onNodeWithText(text(R.string.language_japanese)).performScrollTo().performClick()
        assertEquals("ja", LanguagePreferences.getLanguage(app))
        waitForText("設定")

        // After the restart, the empty list message must still appear in Japanese.
        restart()
        waitForText("アイテムがありません。＋で追加します。")
    }

    @Test
    fun licensesListTheShippedLibraries() {
        openSettings()
        // Each scroll fails if no entry matches, so every named library must be in the list, down
        // to the last.
        rule.onNodeWithText(text(R.string.licenses)).performScrollTo().performClick()
        waitForText("Kotlin standard library")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("kotlinx.atomicfu", substring = true))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("com.google.guava:listenablefuture", substring = true))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Reorderable (sh.calvin.reorderable)"))
    }
}
