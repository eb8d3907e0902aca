/*
 * Defines feet and meters as distance units, each with a short display label.
 */
package tv.aldezo.speedlens.measurement

enum class DistanceUnit(val label: String) {
    Feet("ft"),
    Meters("m"),
}
