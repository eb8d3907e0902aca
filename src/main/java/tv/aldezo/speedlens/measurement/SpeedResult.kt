/*
 * Holds one speed in three units; valueFor picks the field matching the requested SpeedUnit
 * without recomputing it.
 */
package tv.aldezo.speedlens.measurement

data class SpeedResult(
    val metersPerSecond: Double,
    val kilometersPerHour: Double,
    val milesPerHour: Double,
) {
    fun valueFor(unit: SpeedUnit): Double {
        return when (unit) {
            SpeedUnit.MetersPerSecond -> metersPerSecond
            SpeedUnit.KilometersPerHour -> kilometersPerHour
            SpeedUnit.MilesPerHour -> milesPerHour
        }
    }
}
