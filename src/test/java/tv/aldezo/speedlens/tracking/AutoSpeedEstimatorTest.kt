package tv.aldezo.speedlens.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoSpeedEstimatorTest {
    /**
     * Feeds the given frames of a stream at fps, in which the target moves step of the frame
     * width (and stepY of its height) per frame, and returns every estimate.
     */
    private fun AutoSpeedEstimator.follow(
        frames: IntProgression,
        fps: Double = 30.0,
        step: Float = 0.025f,
        stepY: Float = 0f,
        scene: Double? = 20.0,
        stable: Boolean = true,
        cameraMotion: Float = 0f,
        target: Boolean = true,
    ): List<AutoSpeedEstimate> = frames.map { frame ->
        val nanos = (frame * 1_000_000_000.0 / fps).toLong()
        val point = MotionPoint(0.1f + frame * step, 0.9f + frame * stepY, nanos, 0.5f, 0.01f)
        update(TrackingResult(point.takeIf { target }, fps, nanos, false, stable, cameraMotionFractionPerSecond = cameraMotion), scene)
    }

    @Test
    fun speedNeedsAFullWindowEnoughMovementAndAScale() {
        val estimates = AutoSpeedEstimator().follow(0..12)
        // 0.32 s at 30 fps is reached on the eleventh frame.
        assertNull(estimates[9].speed)
        assertEquals("Tracking motion...", estimates[9].status)
        // 0.025 of a 20 m scene per frame at 30 fps: 15 m/s, left to right.
        assertEquals(15.0, estimates[10].speed!!.metersPerSecond, 1e-6)
        assertEquals(AutoDirection.LeftToRight, estimates[10].direction)
        assertTrue(estimates[10].targetLocked)

        val noScale = AutoSpeedEstimator().follow(0..12, scene = null).last()
        assertNull(noScale.speed)
        assertEquals("Enter a scene-width scale hint for speed.", noScale.status)

        val creeping = AutoSpeedEstimator().follow(0..12, step = 0.0005f).last()
        assertNull(creeping.speed)
        assertEquals("Need more target movement in frame.", creeping.status)
        assertEquals(AutoDirection.Mixed, creeping.direction)

        assertEquals(AutoDirection.Up, AutoSpeedEstimator().follow(0..12, step = 0f, stepY = -0.025f).last().direction)
    }

    @Test
    fun confidenceFollowsFrameRateTimingAndCameraMotion() {
        // At 60 fps a point on every other frame spans the 0.32 s window with the 12 points kept.
        val fast = AutoSpeedEstimator().follow(0..24 step 2, fps = 60.0).last()
        assertEquals(Confidence.High, fast.confidence)
        assertEquals("Auto speed estimate locked.", fast.status)
        assertEquals(Confidence.Medium, AutoSpeedEstimator().follow(0..12).last().confidence)

        val uneven = AutoSpeedEstimator().follow(0..12, stable = false).last()
        assertEquals(Confidence.Low, uneven.confidence)
        assertEquals("Camera timing unstable - estimate reduced.", uneven.status)

        val shaken = AutoSpeedEstimator().follow(0..12, cameraMotion = 1.2f).last()
        assertEquals(Confidence.Low, shaken.confidence)
        assertEquals("Software stabilizer is compensating heavy hand motion.", shaken.status)
    }

    @Test
    fun lostTargetHoldsTheLastSpeedUntilTheHoldExpires() {
        val estimator = AutoSpeedEstimator()
        val locked = estimator.follow(0..24 step 2, fps = 60.0).last()
        assertEquals(Confidence.High, locked.confidence)

        val held = estimator.follow(25..25, fps = 60.0, target = false).last()
        assertTrue(held.speedHeld)
        assertFalse(held.targetLocked)
        assertEquals(locked.speed, held.speed)
        assertEquals(Confidence.Medium, held.confidence)
        assertEquals("Looking for a moving target. Holding last speed.", held.status)

        // 1.8 s after the last speed (frame 24 at 60 fps) the hold is gone.
        val expired = estimator.follow(133..133, fps = 60.0, target = false).last()
        assertNull(expired.speed)
        assertFalse(expired.speedHeld)
    }
}
