/*
 * Checks the analysis path of CameraController without a camera. Synthetic bar frames go straight
 * into its analyzer, and the posted results feed an AutoSpeedEstimator whose final estimate must
 * match the bar's known motion.
 */
package tv.aldezo.speedlens.camera

import android.content.Context
import android.os.Looper
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.aldezo.speedlens.Frames
import tv.aldezo.speedlens.tracking.AutoDirection
import tv.aldezo.speedlens.tracking.AutoSpeedEstimator
import tv.aldezo.speedlens.tracking.TrackingResult

@RunWith(RobolectricTestRunner::class)
class CameraControllerTest {
    @Test
    fun barCrossingTheCameraGivesTheAutoSpeedItImplies() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The lifecycle is never started and bind is never called, so only the analyzer is
        // exercised.
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        val results = mutableListOf<TrackingResult>()
        val controller = CameraController(context, owner, PreviewView(context)) { results += it }
        var closed = 0
        repeat(30) { frame ->
            val bytes = Frames.luminance(64 + frame * Frames.BAR_WIDTH)
            controller.analyzer.analyze(Frames.image(bytes, frame * Frames.FRAME_NANOS) { closed++ })
        }
        // Running the main looper delivers the results the analyzer posted to the main executor.
        shadowOf(Looper.getMainLooper()).idle()

        // Every frame must be closed, whatever the analyzer did with it.
        assertEquals(30, closed)
        assertEquals(30, results.size)
        val estimator = AutoSpeedEstimator()
        // One estimator takes all the results in order, and only its last estimate is checked.
        val estimate = results.map { estimator.update(it, sceneWidthMeters = 20.0) }.last()
        // 16 px a frame at 30 fps is 0.75 of the 640 px frame a second: 15 m/s in a 20 m scene.
        assertEquals(15.0, estimate.speed!!.metersPerSecond, 0.3)
        assertEquals(AutoDirection.LeftToRight, estimate.direction)
    }
}
