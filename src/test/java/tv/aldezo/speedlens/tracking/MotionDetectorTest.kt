/*
 * Checks MotionDetector on synthetic luminance frames. The first frame only seeds state, and later
 * frames give fps, a moving point and a timing check. A pan of a still scene is cancelled by the
 * stabilization offset, and two moving bars raise the several-regions flag. JUnit makes a new
 * instance per test, so each test starts with a fresh detector.
 */
package tv.aldezo.speedlens.tracking

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.aldezo.speedlens.Frames

class MotionDetectorTest {
    private val detector = MotionDetector()

    private fun analyze(bytes: ByteArray, timestampNanos: Long) =
        detector.analyze(ByteBuffer.wrap(bytes), Frames.WIDTH, Frames.HEIGHT, Frames.WIDTH, 1, timestampNanos)

    @Test
    fun firstFrameSeedsThenFpsAndTimingComeFromTheIntervals() {
        val first = analyze(Frames.luminance(64), 0L)
        assertNull(first.point)
        assertNull(first.fps)

        val second = analyze(Frames.luminance(80), Frames.FRAME_NANOS)
        assertEquals(30.0, second.fps!!, 0.01)
        // The old and new bar cover sample columns 8 to 11 of 80, rows 25 to 32 of 60.
        assertEquals(9.5f / 80f, second.point!!.xFraction, 0.01f)
        // Columns 8 to 11 by rows 25 to 32 are 4 × 8 = 32 moving samples out of 80 × 60 = 4800,
        // and x is the centre column, 9.5 of 80.
        assertEquals(32f / 4800f, second.point!!.movingPixelRatio, 1e-5f)
        assertFalse(second.multipleRegionsLikely)

        (2..5).forEach { analyze(Frames.luminance(64 + 16 * it), it * Frames.FRAME_NANOS) }
        // An interval 80 ms longer than usual marks timing unstable, and a repeated timestamp
        // right after it yields no fps.
        val late = analyze(Frames.luminance(160), 5 * Frames.FRAME_NANOS + 80_000_000L)
        assertFalse(late.stableFrameTiming)
        assertNull(analyze(Frames.luminance(176), late.frameTimestampNanos).fps)
    }

    @Test
    fun panOfAStaticSceneIsCompensatedAndLeavesNoTarget() {
        analyze(Frames.luminance(panX = 0), 0L)
        val panned = analyze(Frames.luminance(panX = 8), Frames.FRAME_NANOS)
        assertNull(panned.point)
        assertEquals(1f / 80f, panned.stabilizationOffsetXFraction, 1e-6f)
        // Per-second camera motion is the per-frame offset times the frame rate: 1/80 × 30 =
        // 30/80.
        assertEquals(30f / 80f, panned.cameraMotionFractionPerSecond, 1e-3f)
    }

    @Test
    fun twoMovingBarsAreFlaggedAsSeveralRegions() {
        analyze(Frames.luminance(64, 400), 0L)
        assertTrue(analyze(Frames.luminance(80, 416), Frames.FRAME_NANOS).multipleRegionsLikely)
    }
}
