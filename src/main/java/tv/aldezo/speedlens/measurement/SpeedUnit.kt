/*
 * Lists the three speed units valueFor accepts, each with a display label.
 */
package tv.aldezo.speedlens.measurement

enum class SpeedUnit(val label: String) {
    MilesPerHour("mph"),
    KilometersPerHour("km/h"),
    MetersPerSecond("m/s"),
}
