/*
 * Completed two-gate passage; elapsedSeconds is non-negative, taken as an absolute difference.
 */
package tv.aldezo.speedlens.tracking

data class GateMeasurement(
    val firstGate: GateCrossing,
    val secondGate: GateCrossing,
    val direction: Direction,
    val elapsedSeconds: Double,
)
