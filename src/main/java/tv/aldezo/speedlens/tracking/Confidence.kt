/*
 * Three-level rating of a measurement, each carrying its display label.
 */
package tv.aldezo.speedlens.tracking

enum class Confidence(val label: String) {
    High("High"),
    Medium("Medium"),
    Low("Low"),
}
