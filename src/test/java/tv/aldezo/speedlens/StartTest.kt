/*
 * Runs as a smoke pass over the whole UI. Each tab is clicked, its title is checked, and the decor
 * view is drawn into a bitmap saved as a PNG named after the tab. The camera permission is granted
 * first, so the camera tabs compose their camera layout instead of the permission panel.
 */
package tv.aldezo.speedlens

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity, opens each tab and writes its screen to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensEveryTabAndWritesItsScreen() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        // The path is relative, so it resolves against the test run's working directory; images
        // from an earlier run are overwritten.
        val screens = File("target/screens").apply { mkdirs() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            listOf(
                "Handheld" to "Auto Track Mode",
                "Gates" to "Live Two-Gate Mode",
                "Video" to "Recorded Video Manual Analysis",
                "History" to "Measurement History",
                "Help" to "Calibration Help",
            ).forEach { (tab, title) ->
                compose.onNodeWithText(tab).performClick()
                // Checking the title before drawing confirms that the click switched to the tab
                // about to be captured.
                compose.onNodeWithText(title).assertExists()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap matches the decor view, which is sized by the Config qualifiers,
                    // and NATIVE graphics mode makes draw produce real pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(screens, "${tab.lowercase()}.png").outputStream().use {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                }
            }
        }
    }
}
