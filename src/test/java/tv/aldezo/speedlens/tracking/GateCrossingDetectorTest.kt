/*
 * Checks GateCrossingDetector with gates at 0.3 and 0.7 of the frame width. A measurement appears
 * only once the second, different gate is crossed, and its direction comes from which gate was
 * crossed first. It also checks which ConfidenceScorer inputs lower the score to Low or Medium.
 */
package tv.aldezo.speedlens.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GateCrossingDetectorTest {
    /**
     * Feeds each x position and millisecond time as a point at mid-height, with the time in
     * nanoseconds, and returns only the last update's result.
     */
    private fun GateCrossingDetector.pass(vararg points: Pair<Float, Long>): GateMeasurement? =
        points.map { (x, millis) -> update(MotionPoint(x, 0.5f, millis * 1_000_000L, 0.5f, 0.01f)) }.last()

    @Test
    fun measuresBetweenTwoDifferentGatesWithDirectionFromTheirPositions() {
        val detector = GateCrossingDetector(0.3f, 0.7f)
        assertNull(detector.pass(0.2f to 0L, 0.35f to 100L))
        assertEquals(1, detector.crossingCount)
        val rightward = detector.pass(0.5f to 200L, 0.75f to 600L)!!
        // A is crossed between 0 and 100 ms and B between 200 and 600 ms, and the 0.5 s runs from
        // 100 to 600 ms, so each crossing takes the time of the point past the gate.
        assertEquals(0.5, rightward.elapsedSeconds, 1e-9)
        assertEquals(Direction.LeftToRight, rightward.direction)
        assertEquals(0, detector.crossingCount)

        val leftward = GateCrossingDetector(0.3f, 0.7f).pass(0.8f to 0L, 0.65f to 100L, 0.25f to 600L)!!
        assertEquals(Direction.RightToLeft, leftward.direction)
        assertEquals(GateId.B, leftward.firstGate.gateId)
    }

    @Test
    fun debounceSkipsAQuickSecondGateAndTheSameGateTwiceRestarts() {
        // B is passed 150 ms after A and skipped; the way back over B counts, 400 ms after A.
        val debounced = GateCrossingDetector(0.3f, 0.7f).pass(0.2f to 0L, 0.35f to 100L, 0.75f to 250L, 0.65f to 500L)!!
        assertEquals(0.4, debounced.elapsedSeconds, 1e-9)

        // Each pass over A restarts, so B at 900 ms counts from the last one at 600 ms, not 100 ms.
        val restarted = GateCrossingDetector(0.3f, 0.7f)
            .pass(0.2f to 0L, 0.35f to 100L, 0.25f to 400L, 0.35f to 600L, 0.75f to 900L)!!
        assertEquals(0.3, restarted.elapsedSeconds, 1e-9)
        assertEquals(600_000_000L, restarted.firstGate.timestampNanos)
    }

    @Test
    fun confidenceScorerRules() {
        val good = ConfidenceInput(0.5, 60.0, 0.01f, false, true, 2)
        assertEquals(Confidence.High, ConfidenceScorer.score(good))
        // Any one of these alone drops the score to Low, and each case's toString is the failure
        // message.
        listOf(
            good.copy(elapsedSeconds = null),
            good.copy(crossingCount = 1),
            good.copy(fps = 19.0),
            good.copy(stableFrameTiming = false),
        ).forEach { assertEquals(it.toString(), Confidence.Low, ConfidenceScorer.score(it)) }
        // Each of these alone lowers a High input only to Medium.
        listOf(
            good.copy(multipleRegionsLikely = true),
            good.copy(movingPixelRatio = 0.5f),
            good.copy(fps = 30.0),
            good.copy(elapsedSeconds = 0.05),
        ).forEach { assertEquals(it.toString(), Confidence.Medium, ConfidenceScorer.score(it)) }
    }
}
