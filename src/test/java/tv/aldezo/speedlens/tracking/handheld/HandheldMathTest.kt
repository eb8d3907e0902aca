/*
 * Checks the handheld tracking math. SelectedPatchTracker follows a texture patch across frames,
 * WorldSpeedEstimator fits a speed from timed positions and starts over after a gap, and
 * GroundGeometry intersects a ray with a plane.
 */
package tv.aldezo.speedlens.tracking.handheld

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HandheldMathTest {
    /** A 200 x 200 frame of high-contrast texture, its content moved by (dx, dy). */
    private fun textured(dx: Int = 0, dy: Int = 0) = GrayFrame(200, 200, ByteArray(200 * 200) { index ->
        val x = index % 200 - dx
        // Shifting the coordinates makes the pixel at (x, y) take the value the unshifted frame
        // has at (x - dx, y - dy), so the content moves right and down; mod keeps values in 0..250
        // even for negative products.
        val y = index / 200 - dy
        ((x * 73_856_093) xor (y * 19_349_663)).mod(251).toByte()
    })

    @Test
    fun patchTrackerFollowsAShiftedTextureAndRefusesAFlatPatch() {
        val tracker = SelectedPatchTracker()
        assertTrue(tracker.select(textured(), ImagePoint(100.0, 100.0)))
        val match = tracker.update(textured(dx = 6, dy = 3))!!
        assertEquals(ImagePoint(106.0, 103.0), match.point)
        assertTrue(match.quality >= 0.84)

        val flat = GrayFrame(200, 200, ByteArray(200 * 200) { 90 })
        assertFalse(tracker.select(flat, ImagePoint(100.0, 100.0)))
        assertFalse(tracker.locked)
    }

    @Test
    fun worldSpeedFitsASteadyMotionAndRestartsAfterAGap() {
        val estimator = WorldSpeedEstimator()
        // 2 m/s along x, a sample every 50 ms: 14 samples span 0.65 s.
        val estimates = (0..13).map { estimator.add(WorldSample(it * 50_000_000L, Vec3(it * 0.1, 0.0, 0.0), 0.9)) }
        // 13 samples span 0.6 s and give nothing; the 14th spans 0.65 s and gives 0.1 m per 0.05 s
        // = 2 m/s.
        assertNull(estimates[12])
        assertEquals(2.0, estimates[13]!!.metersPerSecond, 1e-9)
        assertEquals(14, estimates[13]!!.samples)

        // A sample 300 ms after the last one starts over, so neither it nor the next gives an
        // estimate.
        assertNull(estimator.add(WorldSample(13 * 50_000_000L + 300_000_000L, Vec3(2.0, 0.0, 0.0), 0.9)))
        assertNull(estimator.add(WorldSample(14 * 50_000_000L + 300_000_000L, Vec3(2.1, 0.0, 0.0), 0.9)))
    }

    @Test
    fun groundGeometryHitsThePlaneAndMissesAParallelRay() {
        val eye = Vec3(0.0, 1.5, 0.0)
        val ground = Vec3(0.0, 0.0, 0.0)
        val up = Vec3(0.0, 1.0, 0.0)
        // The ray from height 1.5, going down and forward at 45 degrees, reaches y = 0 at z =
        // -1.5; a horizontal ray never meets the plane and gives null.
        val hit = GroundGeometry.intersect(eye, Vec3(0.0, -1.0, -1.0), ground, up)!!
        assertEquals(0.0, hit.y, 1e-9)
        assertEquals(-1.5, hit.z, 1e-9)
        assertNull(GroundGeometry.intersect(eye, Vec3(0.0, 0.0, -1.0), ground, up))
    }
}
