/*
 * Exercises the item list and its add and edit dialogs on the default profile through the UI.
 * Fields are found by their labels, dates and times are set with the pickers, and swipes and drags
 * are sent as touch input. Results are read back through the item repository. Permission requests
 * and the camera result are answered through Robolectric's shadow of the running activity.
 */
package org.taltador.pocketcheck

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.taltador.pocketcheck.data.model.Item

class ItemListTest : AppTestBase() {

    /**
     * onActivity runs its block on the main thread before returning, so the activity is captured
     * by the time it is read; !! fails otherwise.
     */
    private fun activity(): Activity {
        var activity: Activity? = null
        rule.activityRule.scenario.onActivity { activity = it }
        return activity!!
    }

    /**
     * Text fields expose their label as text, so a label plus the set-text action finds one field.
     */
    private fun field(label: Int) = rule.onNode(hasSetTextAction() and hasText(text(label)))

    @Test
    fun addButtonAddsAnItemInUseWithItsDateAndTime() {
        val today = Calendar.getInstance()
        rule.onNodeWithContentDescription(text(R.string.add_item)).performClick()
        field(R.string.item_name).performTextInput("Keys")
        field(R.string.item_location).performTextInput("Bag")
        rule.onNodeWithText(text(R.string.set_date)).performClick()
        // The date picker's cell of today
        rule.onNode(hasText("Today, ", substring = true) and hasClickAction()).performClick()
        rule.onNodeWithText(text(R.string.ok)).performClick()
        rule.onNodeWithText(text(R.string.date_today)).assertExists()
        rule.onNodeWithText(text(R.string.set_time)).performClick()
        // The time picker is confirmed unchanged, so 9:00 AM is the time it opens with.
        rule.onNodeWithText(text(R.string.ok)).performClick()
        rule.onNodeWithText("9:00 AM").assertExists()
        rule.onNodeWithText(text(R.string.save)).performClick()

        waitUntil { items().isNotEmpty() }
        val item = items().single()
        assertEquals("Keys" to "Bag", item.name to item.location)
        assertTrue(item.isInUse)
        // New items go to profile 1, the default profile on a fresh install.
        assertEquals(1L, item.profileId)
        val nineToday = today.apply {
            set(Calendar.HOUR_OF_DAY, 9)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The stored value is compared to the millisecond, so the expected time clears seconds and
        // milliseconds.
        assertEquals(nineToday.timeInMillis, item.scheduledAt)
    }

    @Test
    fun itemNeedsANameOrAPhoto() {
        rule.onNodeWithContentDescription(text(R.string.add_item)).performClick()
        // Save stays disabled for an empty or blank name; the camera test shows that a photo alone
        // also enables it.
        rule.onNodeWithText(text(R.string.save)).assertIsNotEnabled()
        field(R.string.item_name).performTextInput("   ")
        rule.onNodeWithText(text(R.string.save)).assertIsNotEnabled()
        field(R.string.item_name).performTextReplacement("Pen")
        rule.onNodeWithText(text(R.string.save)).assertIsEnabled()
    }

    @Test
    fun editSavesChangesAndMovesToAnotherProfile() {
        val work = db { app.profileRepository.insert("Work") }
        addItem("Umbrela")
        waitForText("Umbrela")
        onScreenText("Umbrela").performClick()

        field(R.string.item_name).assert(hasText("Umbrela")).performTextReplacement("Umbrella")
        // The field labelled common_profile opens the profile choice. Picking Work moves the item
        // out of profile 1, which is then left empty.
        rule.onNode(hasText(text(R.string.common_profile))).performClick()
        onScreenText("Work").performClick()
        rule.onNodeWithText(text(R.string.save)).performClick()

        waitUntil { items(work.id).isNotEmpty() }
        assertEquals("Umbrella", items(work.id).single().name)
        assertTrue(items().isEmpty())
    }

    @Test
    fun editDialogDeletesTheItem() {
        addItem("Old ticket")
        waitForText("Old ticket")
        onScreenText("Old ticket").performClick()
        rule.onNodeWithText(text(R.string.delete)).performClick()
        waitUntil { items().isEmpty() }
        // The dialog is known to be closed once its camera button leaves the tree.
        waitUntil { rule.onAllNodesWithContentDescription(text(R.string.take_photo)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun editKeepsDateAndTimeAndClearingTheDateRemovesThem() {
        val tomorrowNineThirty = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 9)
            set(Calendar.MINUTE, 30)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val item = addItem("Passport", scheduledAt = tomorrowNineThirty)
        waitForText("Passport")
        onScreenText("Passport").performClick()
        rule.onNodeWithText(text(R.string.date_tomorrow)).assertExists()
        rule.onNodeWithText("9:30 AM").assertExists()
        rule.onNodeWithText(text(R.string.save)).performClick()
        waitUntil { !rule.onAllNodesWithContentDescription(text(R.string.take_photo)).fetchSemanticsNodes().any() }
        // Saving without changes must keep scheduledAt exactly as stored.
        assertEquals(tomorrowNineThirty, db { app.itemRepository.getItemById(item.id) }!!.scheduledAt)

        onScreenText("Passport").performClick()
        // Clearing the date drops the time too, so scheduledAt becomes null.
        rule.onNodeWithContentDescription(text(R.string.clear_date)).performClick()
        rule.onNodeWithText(text(R.string.save)).performClick()
        waitUntil { db { app.itemRepository.getItemById(item.id) }!!.scheduledAt == null }
    }

    @Test
    fun switchAsksForNotificationPermissionThenToggles() {
        val item = addItem("Wallet")
        waitForText("Wallet")
        // No notification permission is granted here, so the tap raises the request before
        // anything toggles.
        rule.onNode(isToggleable()).performClick()

        val request = shadowOf(activity()).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // The grant is delivered by hand, as the system would deliver it. Only then does the item
        // go into use and get lastUsedAt.
        activity().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        waitUntil { db { app.itemRepository.getItemById(item.id) }!!.isInUse }
        assertNotNull(db { app.itemRepository.getItemById(item.id) }!!.lastUsedAt)
    }

    @Test
    fun swipeRightArchivesAndSwipeLeftAsksBeforeDeleting() {
        val keep = addItem("Gloves")
        val gone = addItem("Receipt")
        waitForText("Receipt")

        // A right swipe archives at once. A left swipe only opens a confirmation, so the row stays
        // stored until Delete is pressed.
        onScreenText("Gloves").performTouchInput { swipeRight() }
        waitUntil { db { app.itemRepository.getItemById(keep.id) }!!.isArchived }

        onScreenText("Receipt").performTouchInput { swipeLeft() }
        waitForText(text(R.string.delete_item_title))
        assertNotNull(db { app.itemRepository.getItemById(gone.id) })
        rule.onNodeWithText(text(R.string.delete)).performClick()
        waitUntil { db { app.itemRepository.getItemById(gone.id) } == null }
    }

    @Test
    fun dragReordersAndTheOrderIsKept() {
        addItem("A")
        addItem("B")
        addItem("C")
        waitForText("C")
        val handles = rule.onAllNodesWithContentDescription(text(R.string.drag_handle))
        val first = handles[0].fetchSemanticsNode().boundsInRoot
        // Example: with rows 100 px apart, the drag covers 240 px in twelve 20 px moves, carrying
        // A past B and C. The pauses let the list follow each move.
        val step = (handles[1].fetchSemanticsNode().boundsInRoot.top - first.top) * 2.4f / 12
        rule.onRoot().performTouchInput { down(first.center) }
        repeat(12) {
            rule.onRoot().performTouchInput { moveBy(Offset(0f, step)) }
            rule.waitForIdle()
            Thread.sleep(50)
        }
        rule.onRoot().performTouchInput { up() }
        // The order is read from the database, so this checks the stored order, not just the
        // screen.
        waitUntil { items().map { it.name } == listOf("B", "C", "A") }
    }

    @Test
    fun useAllSwitchesEveryItemOfTheProfileAfterConfirming() {
        // The single switch asks for this permission before toggling, so it is granted up front.
        grantNotifications()
        val other = db { app.profileRepository.insert("Other") }
        addItem("Cap")
        addItem("Scarf")
        val elsewhere = addItem("Tent", profileId = other.id)
        waitForText("Scarf")

        rule.onNodeWithContentDescription(text(R.string.use_all_items)).performClick()
        rule.onNodeWithText(text(R.string.enable_all)).performClick()
        waitUntil { items().all { it.isInUse } }
        // Only the shown profile's items switch; Tent in Other stays off.
        assertFalse(db { app.itemRepository.getItemById(elsewhere.id) }!!.isInUse)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraPhotoIsSavedCompressedAndCancelDeletesIt() {
        // Native graphics mode on this test makes Bitmap encoding and decoding work on real
        // pixels, which the size and MIME checks need.
        val images = File(app.filesDir, "images")
        val save = rule.onNodeWithText(text(R.string.save))
        fun takePhoto() {
            rule.onNodeWithContentDescription(text(R.string.take_photo)).performScrollTo().performClick()
            val camera = shadowOf(activity()).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
            // Example: 3000 by 2000 scales by 1024/3000 to 1024 by 682, and the quarter turn from
            // the EXIF tag makes the saved file 682 by 1024.
            val picture = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
            // The result intent carries no data, so the photo must already sit at this cacheDir
            // name when RESULT_OK arrives.
            val taken = File(app.cacheDir, "temp_camera_image.jpg")
            taken.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            // Stored as the sensor saw it: shown a quarter turn clockwise
            ExifInterface(taken).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
            shadowOf(activity()).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
            // Tapped at once with no name, Save waits for the photo to be saved.
            save.performClick()
            waitUntil { rule.onAllNodes(hasText(text(R.string.save)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            // Save is enabled again once the photo is stored, yet the early press created no item.
            assertTrue(items().isEmpty())
        }

        rule.onNodeWithContentDescription(text(R.string.add_item)).performClick()
        takePhoto()
        rule.onNodeWithText(text(R.string.cancel)).performClick()
        // Cancelling must delete the saved copy, so the images folder ends empty.
        waitUntil { images.listFiles().orEmpty().isEmpty() }

        rule.onNodeWithContentDescription(text(R.string.add_item)).performClick()
        takePhoto()
        save.performClick()
        waitUntil { items().isNotEmpty() }
        val path = items().single().imagePath!!
        // Exactly one file remains: the cancelled dialog's file is gone, and the saved item points
        // at the second one.
        assertEquals(listOf(File(path)), images.listFiles()!!.toList())
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        assertEquals(682 to 1024, bounds.outWidth to bounds.outHeight)
        assertEquals("image/jpeg", bounds.outMimeType)
    }

    @Test
    fun clearingAStoredPhotoDeletesItsFile() {
        // The bytes need not form an image, since only the file's removal is checked.
        val photo = File(app.filesDir, "images/cap.jpg").apply {
            parentFile!!.mkdirs()
            writeBytes(byteArrayOf(1, 2, 3))
        }
        val item = db {
            app.itemRepository.getItemById(app.itemRepository.insert(
                Item(name = "Cap", location = "", imagePath = photo.path)
            ))!!
        }
        waitForText("Cap")
        onScreenText("Cap").performClick()
        rule.onNodeWithContentDescription(text(R.string.clear_photo)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.save)).performClick()
        // On save, imagePath becomes null and the file at the old path is removed.
        waitUntil { db { app.itemRepository.getItemById(item.id) }!!.imagePath == null }
        assertFalse(photo.exists())
    }
}
