/*
 * Turns a time-ordered stream of tracked horizontal positions into two-gate timing measurements.
 * Each update compares the new x with the previous one; passing a gate line records a pending
 * crossing, and a later crossing of the other gate yields a GateMeasurement and clears it.
 */
package tv.aldezo.speedlens.tracking

import kotlin.math.abs

class GateCrossingDetector(
    private val gateAFraction: Float,
    private val gateBFraction: Float,
    private val debounceNanos: Long = 200_000_000L,
) {
    private var firstCrossing: GateCrossing? = null
    private var lastCrossingTime: Long? = null
    private var previousX: Float? = null

    /**
     * Is 1 while a first crossing waits for its partner, otherwise 0.
     */
    val crossingCount: Int
        get() = if (firstCrossing == null) 0 else 1

    fun update(point: MotionPoint): GateMeasurement? {
        val previous = previousX
        // Stored before the debounce check, so positions seen inside the debounce window still
        // become the next step's start point.
        previousX = point.xFraction
        if (previous == null) return null

        val lastTime = lastCrossingTime
        if (lastTime != null && point.timestampNanos - lastTime < debounceNanos) return null

        val crossedA = crossed(previous, point.xFraction, gateAFraction)
        val crossedB = crossed(previous, point.xFraction, gateBFraction)
        // If one step spans both gates, only gate A is recorded.
        val crossingGate = when {
            crossedA -> GateCrossing(GateId.A, point.timestampNanos, gateAFraction)
            crossedB -> GateCrossing(GateId.B, point.timestampNanos, gateBFraction)
            else -> return null
        }

        val first = firstCrossing
        if (first != null && first.gateId != crossingGate.gateId) {
            lastCrossingTime = point.timestampNanos
            // Example: A crossed at 1.00 s and B at 1.25 s gives 0.25 s.
            val elapsedSeconds = abs(crossingGate.timestampNanos - first.timestampNanos) / 1_000_000_000.0
            val direction = directionFrom(first, crossingGate)
            firstCrossing = null
            return GateMeasurement(
                firstGate = first,
                secondGate = crossingGate,
                direction = direction,
                elapsedSeconds = elapsedSeconds,
            )
        }

        // No pending crossing, or the same gate again: restart from this crossing.
        firstCrossing = crossingGate
        lastCrossingTime = point.timestampNanos
        return null
    }

    private fun directionFrom(first: GateCrossing, second: GateCrossing): Direction = when {
        first.xFraction < second.xFraction -> Direction.LeftToRight
        first.xFraction > second.xFraction -> Direction.RightToLeft
        else -> Direction.Unknown
    }

    private fun crossed(previous: Float, current: Float, gate: Float): Boolean {
        if (previous == current) return false
        // Landing exactly on the gate counts; stepping off it does not, so one pass is not counted
        // twice.
        return (previous < gate && current >= gate) || (previous > gate && current <= gate)
    }
}
