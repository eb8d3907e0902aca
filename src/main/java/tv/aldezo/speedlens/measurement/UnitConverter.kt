/*
 * Converts distances between feet and meters in both directions with one fixed factor, while
 * meters pass through unchanged.
 */
package tv.aldezo.speedlens.measurement

object UnitConverter {
    private const val METERS_PER_FOOT = 0.3048

    fun distanceToMeters(distance: Double, unit: DistanceUnit): Double {
        return when (unit) {
            DistanceUnit.Feet -> distance * METERS_PER_FOOT
            DistanceUnit.Meters -> distance
        }
    }

    fun metersToDistance(meters: Double, unit: DistanceUnit): Double {
        return when (unit) {
            // Example: 30.48 meters divided by 0.3048 gives 100 feet.
            DistanceUnit.Feet -> meters / METERS_PER_FOOT
            DistanceUnit.Meters -> meters
        }
    }
}
