/*
 * Robolectric tests that drive MainActivity through its tabs with the Compose test rule, checking
 * what each tab shows and what reaches the local measurement history. Each test launches the real
 * activity through launch, granting the camera permission first when asked. The gates test feeds
 * synthetic Frames into the CameraController found behind the preview, and the video test answers
 * the activity's outgoing intents with shadow results. The small helpers read from the activity on
 * its main thread, scroll before clicking, and assert that a text node exists.
 */
package tv.aldezo.speedlens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import tv.aldezo.speedlens.camera.CameraController
import tv.aldezo.speedlens.data.MeasurementEntity
import tv.aldezo.speedlens.data.SqliteMeasurementRepository
import tv.aldezo.speedlens.measurement.MeasurementMode
import tv.aldezo.speedlens.measurement.SpeedUnit
import tv.aldezo.speedlens.tracking.Confidence

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty compose rule is used because each test launches the activity itself through
     * ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun launch(cameraGranted: Boolean = false): ActivityScenario<MainActivity> {
        // The permission is granted before launch, so it is already held when the screens first
        // compose.
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun <T> ActivityScenario<MainActivity>.read(block: (MainActivity) -> T): T {
        var value: T? = null
        // onActivity runs the block on the main thread and returns after it, so value is set
        // before the cast.
        onActivity { value = block(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * Scrolling first brings buttons further down a scrolling column into reach before the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun text(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring = substring).assertExists()

    @Test
    fun autoTabShowsItsControlsAndCannotSaveWithoutSpeed() {
        launch(cameraGranted = true).use {
            // The Handheld tab is the one shown at launch, so no tab click is needed here.
            text("Auto Track Mode")
            text("Scene width")
            text("Stability unknown")
            compose.onNodeWithText("Save").assertIsNotEnabled()
        }
    }

    @Test
    fun gatesTabTimesABarBetweenTheGatesAndHistoryListsIt() {
        launch(cameraGranted = true).use { scenario ->
            compose.onNodeWithText("Gates").performClick()
            compose.waitForIdle()
            // The test relies on the PreviewView's tag holding the CameraController, and it calls
            // the analyzer directly instead of waiting for camera frames.
            val controller = scenario.read { findPreview(it.window.decorView)!!.tag as CameraController }
            // The bar starts at x 64 and moves 16 px a frame, reaching 528 px by frame 29, so it
            // passes both gates left to right.
            repeat(30) { frame ->
                val bytes = Frames.luminance(64 + frame * Frames.BAR_WIDTH)
                controller.analyzer.analyze(Frames.image(bytes, frame * Frames.FRAME_NANOS))
            }
            // waitForIdle lets the results the analyzer posted to the main thread reach the
            // screen.
            compose.waitForIdle()
            // Gates at 0.30 and 0.70 of 640 px, crossed at 0.75 frame widths a second: 16 frames,
            // 0.533 s, for the default 20 ft: 11.43 m/s, 25.6 mph.
            text("Measurement ready.")
            text("25.6")
            text("0.533s")
            text("LeftToRight")
            text("Medium")
            click("Save")
            text("Saved live gate measurement.")

            compose.onNodeWithText("History").performClick()
            // History shows the saved value in the unit it was saved in, which is mph by default.
            text("25.6 mph")
            text("Live two-gate", substring = true)
        }
    }

    @Test
    fun videoTabTimesTheMarkedFramesOfAPickedClip() {
        val clip = Uri.parse("content://media/external/video/media/7")
        val source = DataSource.toDataSource(app, clip)
        // The shadow retriever gives the clip a 2000 ms duration and one frame, so the video
        // screen has a duration and an image to load.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addFrame(source, 0L, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))
        launch().use { scenario ->
            compose.onNodeWithText("Video").performClick()
            click("Record video")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.action)
                // The output must be a FileProvider URI under the clips folder. The capture is
                // then cancelled, so no clip comes from recording and the import below supplies
                // it.
                val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                assertEquals("tv.aldezo.speedlens.fileprovider", output.authority)
                assertTrue(output.path!!.startsWith("/clips/clip-"))
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            }
            click("Import video")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(clip))
            }
            // The scrubber is found as the node with a progress range. Progress values 500 and
            // 1000 mark the gates 0.5 s apart, as the status message for 1000 confirms.
            val slider = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            slider.performSemanticsAction(SemanticsActions.SetProgress) { it(500f) }
            click("Object at Gate A")
            slider.performSemanticsAction(SemanticsActions.SetProgress) { it(1000f) }
            click("Object at Gate B")
            text("Gate B marked at 1.000s.")

            // An empty distance must be refused with a message instead of being saved.
            compose.onNodeWithText("Distance").performTextReplacement("")
            click("Save")
            text("Enter a distance greater than zero.")

            // 10 m over 0.5 s gives 20.0 m/s once the m and m/s units are picked.
            compose.onNodeWithText("Distance").performTextReplacement("10")
            click("m")
            click("m/s")
            click("Save")
            text("Manual measurement saved.")
            text("20.0")

            compose.onNodeWithText("History").performClick()
            // A count of one shows that the refused save stored nothing.
            text("1 local measurements")
            text("20.0 m/s")
        }
    }

    @Test
    fun historyListsSavedMeasurementsNewestFirstAndClears() {
        // Rows are written before launch through a separate repository on the same context, and
        // the activity's own repository then reads them.
        val repository = SqliteMeasurementRepository(app)
        repository.save(
            MeasurementEntity(
                createdAtMillis = 1_000L, mode = MeasurementMode.ManualVideo, speedValue = 12.34,
                speedUnit = SpeedUnit.MilesPerHour, distanceMeters = 6.096, elapsedSeconds = 0.5,
                confidence = Confidence.High, fpsUsed = null, direction = "A_TO_B", note = "first pass",
            )
        )
        repository.save(
            MeasurementEntity(
                createdAtMillis = 2_000L, mode = MeasurementMode.AutoTrack, speedValue = 40.0,
                speedUnit = SpeedUnit.KilometersPerHour, distanceMeters = 20.0, elapsedSeconds = 1.0,
                confidence = Confidence.Low, fpsUsed = 29.97, direction = "Left to right", note = "",
            )
        )
        launch().use {
            compose.onNodeWithText("History").performClick()
            text("2 local measurements")
            // Comparing top bounds checks the order: the row created at 2000 ms must sit above the
            // one created at 1000 ms.
            val newer = text("40.0 km/h").fetchSemanticsNode().boundsInRoot.top
            val older = text("12.3 mph").fetchSemanticsNode().boundsInRoot.top
            assertTrue(newer < older)
            text("Auto track - ", substring = true)
            text("Manual video - ", substring = true)
            // These strings fix the formats: distance with two decimals, elapsed time with three,
            // a null fps shown as --, and 29.97 fps rounded to 30.0.
            text("Distance 6.10m - elapsed 0.500s - A_TO_B - fps --")
            text("Distance 20.00m - elapsed 1.000s - Left to right - fps 30.0")
            text("first pass")
            text("High")

            compose.onNodeWithText("Clear").performClick()
            text("No measurements yet.")
            // Clear must empty the database as well as the list on screen.
            assertTrue(repository.recent().isEmpty())
        }
    }

    @Test
    fun helpTabShowsCalibrationHelpAndTheLegalLabel() {
        launch().use {
            compose.onNodeWithText("Help").performClick()
            text("Calibration Help")
            text("- Scrub to the frame where the object touches Gate A and tap Object at Gate A.")
            text("Estimate only - not certified enforcement equipment.")
        }
    }

    /**
     * Searches the view tree depth-first for the first PreviewView, returning null if none is
     * attached.
     */
    private fun findPreview(view: View): PreviewView? = when (view) {
        is PreviewView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPreview(view.getChildAt(it)) }
        else -> null
    }
}
