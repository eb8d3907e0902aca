/*
 * Speed result bundled with the elapsed time, distance and sample count behind it.
 */
package tv.aldezo.speedlens.tracking.handheld

data class WorldEstimate(
    val metersPerSecond: Double,
    val elapsedSeconds: Double,
    val distanceMeters: Double,
    val samples: Int,
)
