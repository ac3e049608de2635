/*
 * Shared Robolectric base for the app's UI tests. Two ordered rules first clear FileProvider's
 * per-process cache and then launch MainActivity through a Compose rule. Helpers give the tests
 * the application, its shadowed AlarmManager, string lookup, blocking repository access and
 * real-time waits. Background database work runs outside the test clock, so tests poll with
 * waitUntil rather than trusting idleness alone.
 */
package org.taltador.pocketcheck

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.taltador.pocketcheck.data.model.Item

/** Starts MainActivity as Android would, on a fresh install, and gives the tests a few helpers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    /**
     * FileProvider keeps its roots per process, while the test host gives every test new app
     * folders in the same process: each test starts with an empty cache.
     */
    @get:Rule(order = 0)
    val freshFileProvider = object : ExternalResource() {
        override fun before() {
            // sCache is a static field, read by reflection through get(null). It must be cleared
            // before the activity starts, which is why this rule has order 0.
            val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            (cache.get(null) as MutableMap<*, *>).clear()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    protected val app: PocketCheckApplication
        get() = ApplicationProvider.getApplicationContext()

    protected val alarms: ShadowAlarmManager
        get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    protected fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * Runs a suspend block on the calling thread and returns its result, so tests can read and
     * write repositories directly.
     */
    protected fun <T> db(block: suspend () -> T): T = runBlocking { block() }

    /**
     * Takes only the flow's first emission, so the result is the list as stored at that moment,
     * without waiting for a change.
     */
    protected fun items(profileId: Long = 1L): List<Item> = db { app.itemRepository.getItemsByProfile(profileId).first() }

    protected fun addItem(name: String, profileId: Long = 1L, inUse: Boolean = false, scheduledAt: Long? = null): Item = db {
        val id = app.itemRepository.insert(Item(name = name, location = "", isInUse = inUse, profileId = profileId, scheduledAt = scheduledAt))
        // The row is read back so the returned Item carries its generated id; !! turns a missing
        // row into a test failure.
        app.itemRepository.getItemById(id)!!
    }

    protected fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Waits in real time (the rule's own waitUntil counts the test clock's time) for the work of
     * the database and other threads, running the main looper meanwhile.
     */
    protected fun waitUntil(condition: () -> Boolean) {
        // Example: each pass idles the rule, checks the condition and then sleeps 20 ms, so
        // background work finishing after 300 ms is seen within one more pass. After 10 s of wall
        // time, check throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Condition not met within 10 s" }
            Thread.sleep(20)
        }
    }

    /** A text on the screen itself, not in the closed drawer. */
    protected fun screenText(text: String) =
        hasText(text) and !hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))

    protected fun onScreenText(text: String) = rule.onNode(screenText(text))

    protected fun waitForText(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitForDescription(text: String) =
        waitUntil { rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the drawer with the top bar's button (its description is the first commit's). */
    protected fun openDrawer() {
        rule.onNodeWithContentDescription("アカウント一覧").performClick()
        rule.waitForIdle()
    }

    /** Ends the running activity and starts the app again, as after a restart. */
    protected fun restart() {
        rule.activityRule.scenario.close()
        // The repositories live in the application, which survives the relaunch, so the new
        // activity sees what the old one stored.
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }
}
