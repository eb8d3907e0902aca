/*
 * Turns a positive distance in meters and a positive time in seconds into one SpeedResult
 * expressed in three units.
 */
package tv.aldezo.speedlens.measurement

import kotlin.math.abs

object SpeedCalculator {
    fun calculate(distanceMeters: Double, timeSeconds: Double): SpeedResult {
        // A zero, negative or NaN input fails these checks and throws IllegalArgumentException.
        require(distanceMeters > 0.0) { "Distance must be greater than zero." }
        require(timeSeconds > 0.0) { "Elapsed time must be greater than zero." }

        // Example: 100 m over 4 s gives 25 m/s, 90 km/h and about 55.92 mph.
        val metersPerSecond = abs(distanceMeters) / timeSeconds
        return SpeedResult(
            metersPerSecond = metersPerSecond,
            kilometersPerHour = metersPerSecond * 3.6,
            milesPerHour = metersPerSecond * 2.2369362920544,
        )
    }
}
