/*
 * Four stability levels, each carrying a fixed text label for display.
 */
package tv.aldezo.speedlens.tracking

enum class StabilityLevel(val label: String) {
    Stable("Steady"),
    Warning("Hold camera steady"),
    TooMuch("Too much camera motion"),
    Unknown("Stability unknown"),
}
