/*
 * Uses native graphics mode so that drawing the decor view into a bitmap gives real pixels. The
 * rule launches the activity, and the test captures the screen only after the UI has settled.
 */
package org.taltador.pocketcheck

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a new user would (README: "Start the app"): launches MainActivity on a fresh
 * install, prints the screen's semantics tree and writes a picture of it to target/screen.png.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenLauncher {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // A wait for idle, a fixed one second sleep and a second wait give work started after the
        // first idle time to reach the screen before the capture.
        rule.waitForIdle()
        Thread.sleep(1000)
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the laid-out size of the decor view, so the view must already be
            // measured.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory of the test run.
            val file = File("target/screen.png")
            // PNG is lossless, so the quality argument of 100 does not change the output.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to ${file.absolutePath}")
        }
    }
}
